package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one generic list row (ListUtils.getListLayout), kept as the row's tag.
 */
public class ListViewHolder {
	public TextView listTitle, listCaption, listLocation;
	public ImageView listImage, listImage2, arrow;
	public ImageView adornmentPdf, adornmentVideo, adornmentNotes, adornmentEvent, adornmentPresentation, adornmentSurvey;
	public ProgressBar progressBar;
}
