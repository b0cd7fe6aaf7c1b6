/*
 * Shows an assessment's sub-subjects as rows, each with a name and a value, read from the list
 * given at construction.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.AssessmentModel;

import java.util.ArrayList;

public class ViewAssSubSubjectAdapter extends RecyclerView.Adapter<ViewAssSubSubjectAdapter.ViewHolder> {
    private Activity mContext;
    /**
     * Held by reference; the row count and each row's text come from this list at bind time.
     */
    private ArrayList<AssessmentModel.SubSubjects> subSubjectsList;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ass_sub_subject_item_lay,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind sets both texts, so a recycled row shows nothing from its previous item.
        AssessmentModel.SubSubjects subSubjects = subSubjectsList.get(position);
        holder.txSubSubjectName.setText(subSubjects.getSubSubjectName());
        holder.txSubSubjectVal.setText(subSubjects.getSubSubjectValue());
    }

    @Override
    public int getItemCount() {
        return subSubjectsList.size();
    }

    public ViewAssSubSubjectAdapter(Activity mContext, ArrayList<AssessmentModel.SubSubjects> subSubjectsList) {
        this.mContext = mContext;
        this.subSubjectsList = subSubjectsList;
    }

    /**
     * Looks up the name and value TextViews once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView txSubSubjectName,txSubSubjectVal;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txSubSubjectName = itemView.findViewById(R.id.tx_sub_subj_name);
            txSubSubjectVal = itemView.findViewById(R.id.tx_sub_subj_val);
        }
    }
}
