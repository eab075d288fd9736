/*
 * Holds the views that article rows share. It looks each one up once by id when a row view is
 * created, so binders can reach them without searching the layout again. The star and read-later
 * toggles each come as a pair of empty and full icons.
 */
package app.feeds;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.newsengine.R;

public abstract class ArticleViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView dateView;
    public TextView categoryView;
    public ImageView imageView;
    public LinearLayout itemLayout;
    public ImageView shareButton;
    public ImageView starFullButton;
    public ImageView starEmptyButton;
    public ImageView readLaterEmptyButton;
    public ImageView readLaterFullButton;
    public ImageView dotsButton;
    public View cardView;
    public LinearLayout nativeAdLayout;


    public ArticleViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for any id the row layout lacks, so any of these fields can be
        // null for layouts without that view.
        titleView = itemView.findViewById(R.id.itemTitle);
        dateView = itemView.findViewById(R.id.itemDate);
        categoryView = itemView.findViewById(R.id.itemCategory);

        imageView = itemView.findViewById(R.id.itemImage);
        nativeAdLayout = itemView.findViewById(R.id.native_ad_layout);
        dotsButton = itemView.findViewById(R.id.dotsButton);

        starEmptyButton = itemView.findViewById(R.id.starButtonEmpty);
        starFullButton = itemView.findViewById(R.id.starButtonFull);
        readLaterEmptyButton = itemView.findViewById(R.id.readLaterButtonEmpty);
        readLaterFullButton = itemView.findViewById(R.id.readLaterButtonFull);
        shareButton = itemView.findViewById(R.id.shareButton);


        cardView = itemView.findViewById(R.id.card_view);
        // The row's root view must itself be a LinearLayout, or this cast throws
        // ClassCastException.
        this.itemLayout = (LinearLayout) itemView;

    }

}
