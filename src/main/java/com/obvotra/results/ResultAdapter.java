/*
 * Holds result records sorted by descending percentage and binds each to a row showing its source,
 * copied word count and similarity. Clicking a row opens ResultWebViewActivity. Records arrive
 * through add, which runs under a lock and drops duplicates by comparison link and records below
 * the chosen minimum word count or percentage. It then inserts each accepted record at its sorted
 * position and notifies the RecyclerView. The first accepted record also makes the activity
 * rebuild its options menu. A row animates in only when its position is higher than any position
 * animated before.
 */
package com.obvotra.results;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.R;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.models.ResultRecord;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {
    /**
     * Set after the first accepted record, so invalidateOptionsMenu runs only once.
     */
    private Boolean menuShown = false;
    /**
     * Serializes add calls so the duplicate check and the sorted insert see a consistent list.
     * getItemCount and binding do not take this lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate.
     */
    private int lastPosition = -1;
    private ObvotraProcess process;
    /**
     * Loaded once from resources. It is used as the row label and as the "url" extra when a record
     * has no URL, and ResultWebViewActivity compares it to choose its menu.
     */
    private String INTERNAL_DATABASE_TITLE;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llMain;
        TextView tvUrl;
        TextView tvPercents;
        TextView tvCopiedWords;

        public ViewHolder(View view) {
            super(view);
            llMain = (LinearLayout) view.findViewById(R.id.llMain);
            tvUrl = (TextView) view.findViewById(R.id.tvUrl);
            tvPercents = (TextView) view.findViewById(R.id.tvPercents);
            tvCopiedWords = (TextView) view.findViewById(R.id.tvCopiedWords);
        }
    }

    private Activity activity;
    public ArrayList<ResultRecord> results;

    public ResultAdapter(Activity activity, ObvotraProcess process) {
        super();
        this.activity = activity;
        this.results = new ArrayList<>();
        this.process = process;
        this.INTERNAL_DATABASE_TITLE = this.activity.getString(R.string.internal_database_title);
    }

    public void add(ResultRecord result, int minimumPercentageSelected, int minimumWordsCountSelected) {
        lock.lock();
        try {
            threadSafeAdd(result, minimumPercentageSelected, minimumWordsCountSelected);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Expects the lock to be held. An existing record with a null comparison link never counts as
     * a duplicate, so an incoming record with a null link always passes this check.
     */
    private void threadSafeAdd(ResultRecord result, int minimumPercentageSelected, int minimumWordsCountSelected) {
        Boolean canAddToList = true;
        String resultEmbeddedComparison = result.getEmbededComparison();

        for (int i = 0; i < results.size(); i++) {
            String existingEmbeddedComparison = results.get(i).getEmbededComparison();
            if (existingEmbeddedComparison != null) {
                if (existingEmbeddedComparison.equals(resultEmbeddedComparison)) {
                    canAddToList = false;
                }
            }
        }

        // Both tests are strict less-than. Example: with minimums of 5 words and 10%, a record
        // with 4 words at 50% is rejected, while one with 5 words at 10% passes.
        if (result.getNumberOfCopiedWords() < minimumWordsCountSelected ||
                result.getPercents() < minimumPercentageSelected) {
            canAddToList = false;
        }

        if (canAddToList) {
            Boolean running = true;
            int index = 0;
            // Inserts at the first row whose percent is lower than the new one, or at the end.
            // Equal percents go after the existing ones. Example: with [80, 50, 50], a new 50 goes
            // to index 3 and a new 60 to index 1. An empty list gives index 0. Every branch clears
            // running, so the loop body runs once.
            while (running) {
                if (getItemCount() > 0) {
                    for (int i = 0; i < getItemCount(); i++) {
                        if (results.get(i).getPercents() < result.getPercents()) {
                            index = i;
                            running = false;
                            break;
                        } else {
                            if (i == getItemCount() - 1) {
                                index = getItemCount();
                                running = false;
                                break;
                            }
                        }
                    }
                } else {
                    running = false;
                }
            }

            results.add(index, result);

            try
            {
                notifyItemInserted(index);
            }
            catch (IllegalStateException e)
            {
                //Fall back to a full refresh if the RecyclerView is mid layout or scroll
                try
                {
                    notifyDataSetChanged();
                }
                catch (IllegalStateException r)
                {
                    //Still in layout or scroll: tell the view once it is done
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the Looper of the thread that called add, because new
                            // Handler() binds to that thread.
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            // Lets the activity rebuild its menu once the list is no longer empty.
            if (!menuShown)
                activity.invalidateOptionsMenu();
            menuShown = true;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Reads the holder's current adapter position. The click handler below uses the record
        // bound here, as the row may move when a later result is inserted above it.
        final int finalPosition = holder.getAdapterPosition();
        final ResultRecord record = results.get(finalPosition);
        String urlString = record.getURL();
        final String compareUrl = record.getEmbededComparison();
        final String url = urlString;

        if (urlString == null) {
            holder.tvUrl.setText(INTERNAL_DATABASE_TITLE);
        } else {
            urlString = urlString.replaceFirst("^(http://|www\\.|http://|www\\.|https://)", "");
            holder.tvUrl.setText(urlString);
        }

        //Change the number of copied words format to include k rather than the full amount
        int numberOfCopiedWords = results.get(finalPosition).getNumberOfCopiedWords();
        // Integer division truncates: 12345 shows as "12k", while exactly 10000 shows in full.
        if (numberOfCopiedWords > 10000) {
            holder.tvCopiedWords.setText(String.format(
                    Locale.getDefault(),
                    "%1$sk",
                    Integer.toString(numberOfCopiedWords / 1000)
            ));
        } else {
            holder.tvCopiedWords.setText(String.format(Locale.getDefault(), "%1$d", numberOfCopiedWords));
        }

        // %% prints a literal percent sign, so 37 shows as "37%".
        holder.tvPercents.setText(String.format(Locale.getDefault(), "%1$d%%", results.get(finalPosition).getPercents()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ResultWebViewActivity finishes itself unless both "url" and "CompareUrl" are
                // present, and this listener always puts both, even when compareUrl is null.
                Intent intentWebViewActivity = new Intent(activity, ResultWebViewActivity.class);
                if (url != null) {
                    intentWebViewActivity.putExtra("url", url);
                } else {
                    intentWebViewActivity.putExtra("url", INTERNAL_DATABASE_TITLE);
                }
                intentWebViewActivity.putExtra("Process", process);
                intentWebViewActivity.putExtra("CompareUrl", compareUrl);
                // The share text is the export label, the comparison link, then the similarity and
                // copied-word lines, joined with the platform line separator.
                intentWebViewActivity.putExtra("share",  activity.getString(R.string.export_obvotra_scan) + ":" + System.getProperty("line.separator") +
                    compareUrl + System.getProperty("line.separator") + activity.getString(R.string.results_similarity, record.getPercents()) +
                    System.getProperty("line.separator") + activity.getString(R.string.results_copied_words, record.getNumberOfCopiedWords()));
                activity.startActivity(intentWebViewActivity);
            }
        });

        // Animates by the bind position argument, not by finalPosition.
        setAnimation(holder.itemView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {

        // Scrolling back up, rebinding, or inserting a record above already-seen rows does not
        // replay the animation.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Any row attached while INVISIBLE or GONE is made VISIBLE.
        if (holder.itemView.getVisibility() == View.INVISIBLE || holder.itemView.getVisibility() == View.GONE) {
            holder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
