/*
 * Fills a ListView with lesson titles, coloring each title by its book id and reusing recycled row
 * views where the list offers them.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.Modules.Lesson;
import net.dorrerex.yosar.R;

public class LessonListAdapter extends ArrayAdapter<Lesson> {
    /**
     * The same list is handed to the superclass, so getItem and getCount read one list.
     */
    private List<Lesson> lessons = new ArrayList<>();

    public LessonListAdapter(Context context, List<Lesson> lessons) {
        super(context, 0, lessons);

        this.lessons = lessons;
    }

    @Override
    public int getCount() {
        return lessons.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; otherwise the old view is
        // rebound in place.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lessons_list_item, parent, false);
        }

        Lesson lesson = getItem(position);

        TextView lessonTitleText = convertView.findViewById(R.id.lesson_title_text);
        lessonTitleText.setText(lesson.getTitle());

        // There is no default case, so a book id outside 1 to 4 leaves the text color the view
        // already has.
        switch (lesson.getBookId()) {
            case 1:
                lessonTitleText.setTextColor(getContext().getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                lessonTitleText.setTextColor(getContext().getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                lessonTitleText.setTextColor(getContext().getResources().getColor(R.color.iq_color));
                break;
            case 4:
                lessonTitleText.setTextColor(getContext().getResources().getColor(R.color.problems_color));
                break;
        }

        return convertView;
    }

}
