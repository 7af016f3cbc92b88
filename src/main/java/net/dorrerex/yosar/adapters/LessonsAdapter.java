/*
 * Lists OCR lessons in a RecyclerView, showing each lesson's title in the language from
 * AppHelper.getLanguageCode and colouring the title background by the lesson's book id. The
 * language is read once in the constructor, so a later change reaches only a new adapter. Clicks
 * go to a LessonClickListener, which must be set with setListener before rows are created, since
 * each holder receives the listener as it is at inflation and keeps it.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Modules.OCRLessonsData;
import net.dorrerex.yosar.R;

public class LessonsAdapter extends RecyclerView.Adapter<LessonsAdapter.LessonViewHolder> {
    private List<OCRLessonsData.LessonData> lessons;
    private Context context;
    private LessonClickListener listener;
    private OCRLessonsData.LessonData currentLesson;
    private String language = "";


    public LessonsAdapter(Context context,List<OCRLessonsData.LessonData> lessons) {
        // The application context is enough for the colour lookups in binding.
        this.context = context.getApplicationContext();
        this.lessons = lessons;
        language = AppHelper.getLanguageCode();
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    @Override
    public void onBindViewHolder(LessonViewHolder holder, int position) {
        // currentLesson is only read within this call; it keeps the last bound lesson.
        currentLesson = lessons.get(position);

        int bookID = currentLesson.getBookId();

        // contains matches substrings, so a code such as "en-US" still picks English; a code with
        // neither "en" nor "tr" falls to the Arabic title.
        if (language.contains("en")) {
            holder.titleView.setText(currentLesson.getTitleEn());
        } else if (language.contains("tr")) {
            holder.titleView.setText(currentLesson.getTitleTr());
        } else {
            holder.titleView.setText(currentLesson.getTitleAr());
        }

        // Ids 1 to 4 each get their own colour; any other id, 0 included, uses the geometry
        // colour, as id 2 does.
        switch (bookID) {
            case 1:
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.iq_color));
                break;
            case 4:
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.problems_color));
                break;
            default:
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
        }
    }

    @Override
    public LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ocr_lessons_listitem,parent,false);
        // listener is read now, so a listener set after this holder is created never reaches it.
        return new LessonViewHolder(v,listener);
    }

    public void setListener(LessonClickListener listener) {
        this.listener = listener;
    }

    public class LessonViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public LessonViewHolder(View v,LessonClickListener listener) {
            super(v);
            titleView = v.findViewById(R.id.ocr_lesson_title);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or the data is changing, so such clicks are dropped instead of passing a
                        // stale index.
                        int position = getAdapterPosition();

                        if(position != RecyclerView.NO_POSITION){
                            listener.onLessonClick(position);
                        }
                    }
                }
            });
        }

    }

    public interface LessonClickListener {
        void onLessonClick(int position);
    }

}
