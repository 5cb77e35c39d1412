/*
 * Builds the in-memory course model from JSON. loadDataFromJSONFile reads a bundled raw resource,
 * accepts either one course object or an array of them, and for each course calls
 * parseCourseJSONObject. That method appends chapters, lessons, experts and lesson-expert links
 * into shared collections before the Course itself is built. The two download methods fetch a URL
 * and parse the body as an object or an array, returning null on any failure. All reading goes
 * through processInput, which stops early once setAppExiting(true) is called and then returns "",
 * a value the download methods turn into null.
 */
package com.belvato;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the JSON file
 */
public class JSONParser {
	private Course[] courses; // all the courses
	private ArrayList<Chapter> chapters; // all the chapters (for all courses)
	private ArrayList<Lesson> lessons; // all the lessons (for all chapters in
										// all courses)
	private final String TAG = "JSONParser";
	private HashSet<Expert> experts; // All the experts
	private ArrayList<LessonExpert> lessonExperts; // Information about what
													// experts go with each
													// lesson
	private final Context applicationContext;
	/**
	 * Volatile so a flag set from another thread is seen by the read loop in processInput.
	 */
	private volatile boolean appExiting = false;

	public JSONParser() {
		super();
		// With no context, readJSONFile cannot open the raw resource and the freemium check is
		// skipped, so only the download and parse methods apply.
		applicationContext = null;
	}

	public JSONParser(Context c) {
		super();
		Log.d(TAG, "in json parser constructor with context argument");
		applicationContext = c;
	}

	public Course[] getCourses() {
		return courses;
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	public ArrayList<Lesson> getLessons() {
		return lessons;
	}

	public HashSet<Expert> getExperts() {
		return experts;
	}

	public ArrayList<LessonExpert> getLessonExperts() {
		return lessonExperts;
	}

	/**
	 * Each call replaces all five collections. A JSONException, including one from an empty feed
	 * after an app exit, is rethrown as a RuntimeException, so bad bundled data stops the caller.
	 */
	public void loadDataFromJSONFile() {
		String dataFeed = readJSONFile();
		Log.d(TAG, "finished reading JSON file");
		JSONTokener tokener = new JSONTokener(dataFeed);
		try {
			// the JSON file will either be outermost a JSONArray (if multiple
			// courses) or a JSONObject (if one course)
			// we support either case.
			Object testObject = tokener.nextValue();
			JSONObject jsonCourseObject;
			JSONArray coursesArray;

			// create a JSONArray for the courses, regardless
			// of whether they came in as an array or a single object
			if (testObject instanceof JSONArray) {
				// A single top-level object is wrapped in a one-element array. For example,
				// {"id":"c1",...} gives courses of length 1.
				coursesArray = (JSONArray) testObject;
			} else {
				jsonCourseObject = (JSONObject) testObject;
				coursesArray = new JSONArray();
				coursesArray.put(jsonCourseObject);
			}

			courses = new Course[coursesArray.length()];
			chapters = new ArrayList<Chapter>();
			lessons = new ArrayList<Lesson>();
			experts = new HashSet<Expert>();
			lessonExperts = new ArrayList<LessonExpert>();

			String currentCourseId;
			Log.v(TAG, "********************************** --- length is "
					+ coursesArray.length());
			for (int i = 0; i < coursesArray.length(); i++) {

				jsonCourseObject = coursesArray.getJSONObject(i);
				currentCourseId = jsonCourseObject.getString("id");
				Log.d(TAG, "current course id in course in jsonparser: "
						+ currentCourseId);
				// Chapters and lessons are appended before the Course is built. A parse error
				// inside parseCourseJSONObject is only logged there, so the course is still
				// created.
				parseCourseJSONObject(currentCourseId, jsonCourseObject,
						chapters, lessons, experts, lessonExperts);

				Log.v(TAG, "COURSE " + String.valueOf(i) + " TITLE: "
						+ jsonCourseObject.getString("title"));
				// now read course data
				courses[i] = new Course(currentCourseId,
						jsonCourseObject.getString("description"),
						jsonCourseObject.getString("mobile_ios_image_url"),
						jsonCourseObject.getString("modified_date"),
						jsonCourseObject.optInt("ordering", i), null, null,
						true, jsonCourseObject.getString("title"));
				// In freemium mode with a context, every parsed course starts as not purchased.
				if (applicationContext != null
						&& AppInfo.FREEMIUM) {
					courses[i].setPurchased(false);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads one byte at a time until end of stream or until appExiting turns true, and closes the
	 * stream in finally. After an IOException the bytes already read are still returned. The bytes
	 * are decoded with the platform default charset.
	 */
	private String processInput(InputStream inputStream) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int i;
			i = inputStream.read();
			while (i != -1 && !appExiting) {
				baos.write(i);
				i = inputStream.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String retval;
		Log.v(TAG, "RETURNING OUTPUT");
		if (appExiting) {
			Log.d(TAG, "app exit detected, ending updatethread");
			retval = "";
		} else {
			retval = baos.toString();
		}
		return retval;
	}

	// reads the global data file, so that it can be parsed.
	private String readJSONFile() {
		InputStream inputStream = applicationContext.getResources()
				.openRawResource(R.raw.data);
		return processInput(inputStream);

	}

	/**
	 * Returns null when the status is not 200, the body is empty or cut off by an app exit, the
	 * JSON is malformed, or an IOException occurs. Exceptions are printed, not thrown.
	 */
	public JSONObject downloadAndReadJSONObject(String src) {
		JSONObject jsonCourseObject = null;
		try {

			URL url = new URL(src);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					String URLinput = processInput(urlConnection
							.getInputStream());

					if (URLinput.equals("")) {
						jsonCourseObject = null;
					} else {
						jsonCourseObject = new JSONObject(URLinput);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e(TAG, "Failed to download file");

			}
			urlConnection.disconnect();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonCourseObject;
	}

	/**
	 * Same flow as downloadAndReadJSONObject, but the body is parsed as a JSON array.
	 */
	public JSONArray downloadAndReadJSONArray(String src) {
		JSONArray jsonCourseArray = null;
		try {

			URL url = new URL(src);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					String URLinput = processInput(urlConnection
							.getInputStream());

					if (URLinput.equals("")) {
						jsonCourseArray = null;
					} else {
						jsonCourseArray = new JSONArray(URLinput);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e(TAG, "downloadAndReadJSONArray -- Failed to download file");
			}
			urlConnection.disconnect();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonCourseArray;
	}

	/**
	 * Appends into the collections passed in instead of returning values. lessonExperts gets one
	 * entry per expert per lesson. Repeated experts collapse only as far as Expert's equals and
	 * hashCode allow. The first JSONException stops the rest of this course, and entries appended
	 * before it stay.
	 */
	public void parseCourseJSONObject(String currentCourseId,
			JSONObject jsonCourseObject, ArrayList<Chapter> chapters,
			ArrayList<Lesson> lessons, HashSet<Expert> experts,
			ArrayList<LessonExpert> lessonExperts) {

		JSONArray chaptersArray;
		String currentChapterId;
		try {
			chaptersArray = jsonCourseObject.getJSONArray("chapters");

			JSONObject jsonChapterObject;
			JSONArray lessonsArray;
			JSONObject jsonLessonObject;
			String currentLessonId;
			for (int j = 0; j < chaptersArray.length(); j++) {
				// read chapter data
				jsonChapterObject = chaptersArray.getJSONObject(j);
				currentChapterId = jsonChapterObject.getString("id");

				lessonsArray = jsonChapterObject.getJSONArray("lessons");
				for (int k = 0; k < lessonsArray.length(); k++) {
					jsonLessonObject = lessonsArray.getJSONObject(k);
					currentLessonId = jsonLessonObject.getString("id");

					// Get experts (expert info + field that tells which lesson
					// belongs to which expert)
					JSONArray expertsArray = jsonLessonObject
							.getJSONArray("experts");
					for (int e = 0; e < expertsArray.length(); e++) {
						JSONObject jsonExpertObject = expertsArray
								.getJSONObject(e);
						experts.add(new Expert(jsonExpertObject
								.getString("id"), jsonExpertObject
								.getString("mobile_ios_avatar"),
								jsonExpertObject.getString("fullname")));
						lessonExperts.add(new LessonExpert(jsonExpertObject
								.getString("id"), currentLessonId));
					}

					// read lesson data
					lessons.add(new Lesson(currentLessonId, currentChapterId,
							false, jsonLessonObject
									.getString("description"), jsonLessonObject
									.getString("download_url"), false, false,
							jsonLessonObject.getString("mobile_ios_image_url"),
							jsonLessonObject.getString("modified_date"),
							jsonLessonObject.getInt("ordering"),
							jsonLessonObject.getString("text"),
							jsonLessonObject.getString("title"),
							jsonLessonObject.getString("youtube_id"),
							jsonLessonObject.optBoolean("unlocked_for_mobile",
									true)));
				}
				Log.d(TAG,
						"chapter (title: "
								+ jsonChapterObject.getString("title")
								+ ") has image_url: "
								+ jsonChapterObject
										.getString("mobile_ios_image_url"));
				// The chapter is added only after all its lessons. If a lesson fails, the lessons
				// already appended for that chapter remain, but the chapter itself is never added.
				chapters.add(new Chapter(currentChapterId, currentCourseId,
						false, jsonChapterObject.getString("description"),
						jsonChapterObject.getString("mobile_ios_image_url"),
						jsonChapterObject.getString("modified_date"),
						jsonChapterObject.getInt("ordering"),
						jsonChapterObject.getString("title")));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Called from another thread to stop processInput at its next byte.
	 */
	public void setAppExiting(boolean appExiting) {
		this.appExiting = appExiting;
	}

}
