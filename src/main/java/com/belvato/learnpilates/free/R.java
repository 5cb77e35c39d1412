package com.belvato.learnpilates.free;

public final class R {
    public static final class anim {
        public static final int decelerate_interpolator=0x7f040000;
        public static final int slide_in_child_top=0x7f040001;
        public static final int slide_in_left=0x7f040002;
        public static final int slide_in_right=0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int appTitleColor=0x7f060000;
    }
    public static final class dimen {
        public static final int app_title_font_size=0x7f070000;
    }
    public static final class drawable {
        public static final int back_tab=0x7f020000;
        public static final int background=0x7f020001;
        public static final int card_done_off=0x7f020002;
        public static final int card_done_on=0x7f020003;
        public static final int card_download_off=0x7f020004;
        public static final int card_download_on=0x7f020005;
        public static final int card_favorite_off=0x7f020006;
        public static final int card_favorite_on=0x7f020007;
        public static final int card_stack_small=0x7f020008;
        public static final int download_cancel=0x7f020009;
        public static final int download_mgr_download=0x7f02000a;
        public static final int download_mgr_download_unavailable=0x7f02000b;
        public static final int download_mgr_downloading=0x7f02000c;
        public static final int download_mgr_play=0x7f02000d;
        public static final int download_mgr_remove=0x7f02000e;
        public static final int download_off=0x7f02000f;
        public static final int download_on=0x7f020010;
        public static final int favorite_off=0x7f020011;
        public static final int favorite_on=0x7f020012;
        public static final int favorites_thumb=0x7f020013;
        public static final int freemium_lesson_card_layer=0x7f020014;
        public static final int freemium_lesson_card_layer_x2=0x7f020015;
        public static final int freemium_modal_image=0x7f020016;
        public static final int freemium_scale2=0x7f020017;
        public static final int freemium_scaled=0x7f020018;
        public static final int fullscreen_max=0x7f020019;
        public static final int fullscreen_min=0x7f02001a;
        public static final int ic_launcher=0x7f02001b;
        public static final int learn_anywhere=0x7f02001c;
        public static final int learnanywhere_modal=0x7f02001d;
        public static final int learnanywhere_modal_button=0x7f02001e;
        public static final int lesson_done_off=0x7f02001f;
        public static final int lesson_done_on=0x7f020020;
        public static final int lesson_remove=0x7f020021;
        public static final int lesson_text_off=0x7f020022;
        public static final int lesson_text_on=0x7f020023;
        public static final int manager_icon=0x7f020024;
        public static final int manager_icon_black=0x7f020025;
        public static final int manager_icon_grey=0x7f020026;
        public static final int modal_close_button=0x7f020027;
        public static final int my_border=0x7f020028;
        public static final int overlay_img=0x7f020029;
        public static final int paper_single=0x7f02002a;
        public static final int papers_entire=0x7f02002b;
        public static final int pause_overlay=0x7f02002c;
        public static final int pausebutton=0x7f02002d;
        public static final int placeholder=0x7f02002e;
        public static final int play_overlay=0x7f02002f;
        public static final int playbutton=0x7f020030;
        public static final int ribbon_purchased=0x7f020031;
        public static final int ribbon_unpurchased=0x7f020032;
    }
    public static final class id {
        public static final int ChapterRelativeLayout=0x7f0a000e;
        public static final int CourseLinearLayout=0x7f0a0014;
        public static final int CourseRelativeLayout=0x7f0a0015;
        public static final int HorizontalScrollView01=0x7f0a002a;
        public static final int PlayOverlayImageView=0x7f0a0039;
        public static final int animationImageView=0x7f0a0019;
        public static final int backTabImageView=0x7f0a000f;
        public static final int bottomCardInfo=0x7f0a0006;
        public static final int bottomLayout=0x7f0a0003;
        public static final int cardDoneImage=0x7f0a000a;
        public static final int cardDownloadImage=0x7f0a0008;
        public static final int cardFavoriteImage=0x7f0a0009;
        public static final int cardImage=0x7f0a0000;
        public static final int cardNumberImage=0x7f0a0007;
        public static final int cardSubtitle=0x7f0a0002;
        public static final int cardTitle=0x7f0a0001;
        public static final int chapterLayout=0x7f0a0012;
        public static final int chapterTitle=0x7f0a0011;
        public static final int completedToggleImageView=0x7f0a002e;
        public static final int completedToggleTextView=0x7f0a002f;
        public static final int completedView=0x7f0a002d;
        public static final int courseLayout=0x7f0a0017;
        public static final int courseTitle=0x7f0a0016;
        public static final int downloadAllButton=0x7f0a0046;
        public static final int downloadCount=0x7f0a003d;
        public static final int downloadImage=0x7f0a0024;
        public static final int downloadProgressBar=0x7f0a003b;
        public static final int downloadProgressPercentage=0x7f0a003c;
        public static final int downloadToggleImageView=0x7f0a0034;
        public static final int downloadToggleTextView=0x7f0a0035;
        public static final int downloadView=0x7f0a0033;
        public static final int download_mgr_title=0x7f0a0025;
        public static final int downloadsScrollLayout=0x7f0a0048;
        public static final int downloadsTitle=0x7f0a0045;
        public static final int favoriteToggleImageView=0x7f0a0031;
        public static final int favoriteToggleTextView=0x7f0a0032;
        public static final int favoritesView=0x7f0a0030;
        public static final int freemiumLessonLock=0x7f0a000b;
        public static final int fullScreenButton=0x7f0a004b;
        public static final int fullScreenVideoView=0x7f0a0023;
        public static final int headerLayout=0x7f0a0013;
        public static final int lessonLayout=0x7f0a0029;
        public static final int lessonTabbar=0x7f0a0041;
        public static final int lessonTitle=0x7f0a0028;
        public static final int lessonTitleTextView=0x7f0a0036;
        public static final int lessonToolbar=0x7f0a002c;
        public static final int lessonVideoView=0x7f0a003e;
        public static final int lessonViewTopLayout=0x7f0a002b;
        public static final int lessonWebLayout=0x7f0a0037;
        public static final int managerIcon=0x7f0a0010;
        public static final int objectScrollView=0x7f0a000d;
        public static final int overlayImageLayout=0x7f0a001e;
        public static final int overlayImg01=0x7f0a001f;
        public static final int overlayImgBtn=0x7f0a0021;
        public static final int overlayLayout=0x7f0a001a;
        public static final int overlayTxt01=0x7f0a001b;
        public static final int overlayTxt02=0x7f0a001c;
        public static final int overlayTxt03=0x7f0a001d;
        public static final int overlayTxt04=0x7f0a0020;
        public static final int overlayTxt05=0x7f0a004d;
        public static final int playPauseButton=0x7f0a004a;
        public static final int progressBarLayout=0x7f0a003a;
        public static final int removeAllButton=0x7f0a0047;
        public static final int removeImageButton=0x7f0a0026;
        public static final int ribbonLayout=0x7f0a0004;
        public static final int ribbonText=0x7f0a0005;
        public static final int splashVideoView=0x7f0a004e;
        public static final int tableLayout=0x7f0a0049;
        public static final int textToggleImageView=0x7f0a0042;
        public static final int textToggleTextView=0x7f0a0043;
        public static final int topChapterLayout=0x7f0a000c;
        public static final int topCourseLayout=0x7f0a0018;
        public static final int topFullScreenLayout=0x7f0a0022;
        public static final int topLessonLayout=0x7f0a0027;
        public static final int topManagerLayout=0x7f0a0044;
        public static final int videoPreviewContentView=0x7f0a0040;
        public static final int videoPreviewImageView=0x7f0a0038;
        public static final int videoPreviewWebView=0x7f0a003f;
        public static final int videoProgressBar=0x7f0a004c;
        public static final int videoSurfaceView=0x7f0a004f;
    }
    public static final class layout {
        public static final int card=0x7f030000;
        public static final int chapters=0x7f030001;
        public static final int courses=0x7f030002;
        public static final int flower=0x7f030003;
        public static final int freemium_overlay=0x7f030004;
        public static final int fullscreen=0x7f030005;
        public static final int lessonitem=0x7f030006;
        public static final int lessons=0x7f030007;
        public static final int lessonview=0x7f030008;
        public static final int main=0x7f030009;
        public static final int manager=0x7f03000a;
        public static final int mediacontrols=0x7f03000b;
        public static final int overlay=0x7f03000c;
        public static final int splash=0x7f03000d;
        public static final int video=0x7f03000e;
    }
    public static final class raw {
        public static final int data=0x7f050000;
        public static final int ormlite_config=0x7f050001;
        public static final int splash=0x7f050002;
        public static final int styles=0x7f050003;
        public static final int swish=0x7f050004;
        public static final int swoosh=0x7f050005;
        public static final int test=0x7f050006;
        public static final int video=0x7f050007;
    }
    public static final class string {
        public static final int alert=0x7f080001;
        public static final int app_name=0x7f080000;
        public static final int billing_not_supported=0x7f08000c;
        public static final int defaultYoutubeVideoId=0x7f080005;
        public static final int error_has_occurred=0x7f08000d;
        public static final int flurrykey=0x7f080007;
        public static final int freemiumOverlay1=0x7f08000e;
        public static final int freemiumOverlay2=0x7f08000f;
        public static final int freemiumOverlay3=0x7f080010;
        public static final int purchase_cancelled=0x7f08000b;
        public static final int purchase_failed=0x7f080009;
        public static final int restoring_transactions=0x7f080008;
        public static final int success=0x7f080002;
        public static final int topLevelDirectory=0x7f080006;
        public static final int unable_to_connect=0x7f08000a;
        public static final int viewVideoButton=0x7f080004;
        public static final int youtubevideoid=0x7f080003;
    }
    public static final class style {
        public static final int OverlayText=0x7f090000;
    }
}
