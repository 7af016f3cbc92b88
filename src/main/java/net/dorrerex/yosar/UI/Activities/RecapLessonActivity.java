package net.dorrerex.yosar.UI.Activities;

/**
 * Opens a lesson whose isRecap is true. It takes the same extras as LessonActivity and shows the
 * lesson the same way.
 */
public class RecapLessonActivity extends LessonActivity {
}
