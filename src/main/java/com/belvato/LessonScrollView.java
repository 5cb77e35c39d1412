/*
 * Scrollable card list of the lessons in the current chapter, filled in through the hooks of the
 * generic ScrollView base. onCreate sets the layout IDs and loads the chapter's lessons, sorted by
 * order, into objectList. The overridden hooks give each card its title, image, description and
 * status icons. A lead card describing the chapter comes first. Touches either open a lesson or,
 * in freemium mode, request a purchase through InAppProductManager. replacePurchasedLessons later
 * swaps updated lesson objects into the list.
 */
package com.belvato;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LessonScrollView extends ScrollView<Lesson> {
    protected static final String TAG = "LessonScrollView";

    private InAppProductManager inAppProductManager = null;

    /**
     * Runs the base ScrollView onCreate directly, skipping the chapter lookup and lesson query
     * below.
     */
    public void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        // These resource IDs are set before super.onCreate, so they are already in place when the
        // base class runs.
        layoutResID = R.layout.lessons;
        objectTitleResID = R.id.lessonTitle;
        objectLayoutResID = R.id.lessonLayout;
        objectTopLayerID = R.id.topLessonLayout;
        super.onCreate(savedInstanceState);
        if (AppInfo.currentChapter == null) {
            // Made again by the system in a new process, the chapter is gone: start the app over.
            startActivity(new Intent(this, BelvatoCore.class));
            finish();
            return;
        }
        Chapter currentChapter = AppInfo.currentChapter;
        RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
        try {
            // The query selects rows whose chapter_id equals the current chapter's ID, sorted
            // ascending by order. If it throws SQLException, objectList keeps whatever value it
            // held before.
            objectList = lessonDao.queryBuilder().orderBy("order", true).where().eq("chapter_id", currentChapter.getID()).query();
            Log.d(TAG, "pulled lessons from db");
            Log.d(TAG, "currentChapter id: " + currentChapter.getID());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        super.onStart();
        // The manager is created at most once per activity instance, and only in freemium mode.
        // onTouch checks it for null before asking for a purchase.
        if (inAppProductManager == null && AppInfo.FREEMIUM) {
            inAppProductManager = new InAppProductManager(this);
        }
    }

    protected void drawObjectLayout() {
        super.drawObjectLayout();
        // Registers this activity as the icon's touch listener, so onTouch handles the managerIcon
        // branch.
        findViewById(R.id.managerIcon).setOnTouchListener(this);
    }

    protected String getObjectType(Lesson object) {
        // Drops the package from the class name and lowercases it, e.g. "com.belvato.Lesson" gives
        // "lesson".
        return object.getClass().getName().toLowerCase().replaceAll(".*\\.", "");
    }

    protected String getObjectID(Lesson object) {
        return object.getID();
    }

    protected String getObjectImageURL(Lesson object) {
        return object.getImageURL();
    }

    protected String getObjectTitle(Lesson object) {
        return object.getTitle();
    }

    protected String getObjectDescription(Lesson object) {
        return object.getDescription();
    }

    /**
     * The result depends on a file being present on external storage, not on the lesson's
     * downloaded column. The check needs an exact name match against getFilename inside the videos
     * folder. A missing folder gives false.
     */
    protected boolean getObjectIsDownloaded(Lesson object) {
        String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String topLevelDir = getString(R.string.topLevelDirectory);
        // Spaces become underscores and colons are dropped, so "My App: Pro" becomes "My_App_Pro".
        String appName = getString(R.string.app_name).replace(" ", "_").replace(":", "");
        String videoPath = SDCardRoot + "/" + topLevelDir + "/" + appName + "/videos/";
        File folder = new File(videoPath);
        if (folder.exists()) {
            String[] fileList = folder.list();
            // list() returns null when the folder can't be read
            if (fileList == null) {
                return false;
            }
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].equals(object.getFilename())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean getObjectIsFavorited(Lesson object) {
        return object.isFavorited();
    }

    protected boolean getObjectIsCompleted(Lesson object) {
        return object.isCompleted();
    }

    protected void addLeadCard(LinearLayout objectLayout, AssetManager assetManager, List<String> assetList,
                               ArrayList<String> assetListCopy, File sdCardImagesDir, String[] sdCardImageArray,
                               ArrayList<String> sdCardImageList) {
        // The lead card describes the current chapter and is added before any lesson card.
        RelativeLayout chapterCard = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.card, objectLayout, false);
        Chapter chapter = AppInfo.currentChapter;
        getCardImage((ImageView) chapterCard.getChildAt(0), assetManager, assetList, assetListCopy,
                sdCardImagesDir, sdCardImageArray, sdCardImageList, "chapter", chapter.getID(), chapter.getImageURL());

        setCardTitleAndDescription(chapterCard, assetManager, chapter.getTitle(), chapter.getDescription());

        ChapterScrollView.renderCardBottomStatic(chapterCard, assetManager,
                chapter.getOrder() + 1, false, false, false, false);
        objectLayout.addView(chapterCard);
    }

    protected String getCardBottomText(int cardCount) {
        // Chapter order 2 and cardCount 0 give "3 - 1". The chapter number comes first, then the
        // one-based position of the lesson.
        return (String.valueOf(AppInfo.currentChapter.getOrder() + 1) + " - " + (cardCount + 1));
    }

    protected void renderCardBottom(RelativeLayout objectCard, AssetManager assetManager, String customRibbonText,
                                    int cardCount, boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased, String price) {
        // The layout is fixed by position: child 3 of the card holds the info bar at index 1. In
        // the info bar, index 0 is the text, then the download, favorite and done icons at 1, 2
        // and 3.
        RelativeLayout bottomCardInfo = (RelativeLayout) ((RelativeLayout) objectCard.getChildAt(3)).getChildAt(1);

        bottomCardInfo.setVisibility(View.VISIBLE);

        TextView currentText = (TextView) bottomCardInfo.getChildAt(0);
        currentText.setText(getCardBottomText(cardCount));
        AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");

        // Icons are only switched to their "on" image. A false flag leaves whatever image the
        // layout already shows.
        if (isDownloaded) {
            ((ImageView) bottomCardInfo.getChildAt(1)).setImageResource(R.drawable.card_download_on);
        }
        if (isFavorited) {
            ((ImageView) bottomCardInfo.getChildAt(2)).setImageResource(R.drawable.card_favorite_on);
        }
        if (isCompleted) {
            ((ImageView) bottomCardInfo.getChildAt(3)).setImageResource(R.drawable.card_done_on);
        }
    }

    public void onStop() {
        super.onStop();
    }

    public void onBackPressed() {
        super.onBackPressed();
        if (inAppProductManager != null) {
            inAppProductManager.destroy();
        }
        finish();
    }

    /**
     * Returning false for the manager icon leaves the event unconsumed. The back tab and manager
     * icon react to any action. Lesson cards react only on ACTION_UP.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        int position = v.getId();
        if (position == R.id.backTabImageView) {
            finish();
        } else if (position == R.id.managerIcon) {
            Intent managerIntent = new Intent(this, DownloadManager.class);
            startActivity(managerIntent);
            handled = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The card's view ID is used as its index into objectList, so lesson card IDs must
            // equal their list positions.
            Lesson lesson = objectList.get(position);
            if (lesson != null) {
                // A lesson opens if the course is purchased, the lesson is unlocked, or the app is
                // not in freemium mode. Otherwise the whole course is offered for purchase.
                if (AppInfo.currentCourse.isPurchased() || lesson.isUnlocked() || !AppInfo.FREEMIUM) {
                    AppInfo.currentLesson = lesson;
                    startActivity(new Intent(this, LessonView.class));
                } else {
                    if (inAppProductManager != null) {
                        inAppProductManager.requestPurchase(AppInfo.currentCourse);
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Swaps in a replacement wherever an objectList entry has the same ID. Entries with no match
     * stay as they are. The replacements come from a parallel ID list, so an index in lessonIDList
     * is also an index in lessonReplaceList.
     */
    public void replacePurchasedLessons(List<Lesson> lessonReplaceList) {
        ArrayList<String> lessonIDList = new ArrayList<String>();
        for (Lesson lesson : lessonReplaceList) {
            lessonIDList.add(lesson.getID());
        }
        for (int i = 0; i < objectList.size(); i++) {
            Lesson lesson = objectList.get(i);
            // indexOf returns the first match, so if the replacement list has duplicate IDs, the
            // earliest one wins.
            int lessonIndex = lessonIDList.indexOf(lesson.getID());
            if (lessonIndex != -1) {
                objectList.set(i, lessonReplaceList.get(lessonIndex));
            }
        }
    }
}
