/*
 * Lists schedule days as an accordion in which at most one day is expanded to show its programmes
 * in a horizontal list. The constructor records the index of the current day, and onBindViewHolder
 * passes each row its distance from that index, which set turns into one of three colour schemes.
 * getItemViewType returns 2 for the open row and 1 otherwise, choosing between ExpandedViewHolder
 * and CollapsedViewHolder. Tapping a day's label calls setOpenPosition, which notifies the old and
 * new rows so they are rebound with their new types.
 */
package ro.solsabex.virginradio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.ScheduleItem;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.CollapsedViewHolder> {

    private final ScheduleItem[] mData;

    /**
     * -1 means no day is expanded when the list first appears.
     */
    private int mOpenPosition = -1;
    /**
     * Stays -1 when the data is null or no item is flagged as the current day.
     */
    private int mCurrentPosition = -1;

    public ScheduleAdapter(ScheduleItem[] data) {
        if(data == null) {
            mData = new ScheduleItem[0];
        } else {
            mData = data;
            // The loop does not stop at the first match, so when several items have current_day
            // equal to 1, the last one wins.
            for(int i = 0; i < mData.length; i++) {
                if(mData[i].current_day == 1) {
                    mCurrentPosition = i;
                }
            }
        }
    }

    @Override
    public CollapsedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 2 ? new ExpandedViewHolder(parent) : new CollapsedViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(CollapsedViewHolder holder, int position) {
        // With the current day at index 3, row 1 gets -2 and row 5 gets 2. If no current day was
        // found, the offset is position + 1, which is always positive, so every row takes the
        // after-current style.
        holder.set(mData[position], position - mCurrentPosition);
    }

    @Override
    public int getItemViewType(int position) {
        return mOpenPosition == position ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    private void setOpenPosition(int openPosition) {
        // A second tap on the open day leaves it open. An index of -1 from getAdapterPosition
        // collapses the open row and opens none, because the second bounds check skips it.
        if(openPosition != mOpenPosition) {
            final int previousOpenPosition = mOpenPosition;

            mOpenPosition = openPosition;
            if (previousOpenPosition > -1 && previousOpenPosition < getItemCount()) {
                notifyItemChanged(previousOpenPosition);
            }

            if (openPosition > -1 && openPosition < getItemCount()) {
                notifyItemChanged(openPosition);
            }
        }
    }

    class CollapsedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTextView;

        CollapsedViewHolder(ViewGroup parent) {
            this(parent, R.layout.list_item_schedule_collapsed);
        }

        CollapsedViewHolder(ViewGroup parent, int layoutResId) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false));

            mTextView = itemView.findViewById(R.id.textDay);
            mTextView.setOnClickListener(this);
        }

        // currentPosition is relative to the current day: negative before it, positive after it
        void set(ScheduleItem item, int currentPosition) {
            // Each branch sets both text colour and background, so a recycled holder never keeps
            // part of the previous row's scheme.
            if(currentPosition < 0) {
                mTextView.setTextColor(ContextCompat.getColor(mTextView.getContext(), R.color.white));
                mTextView.setBackgroundResource(R.color.black_1);
            } else if(currentPosition > 0) {
                mTextView.setTextColor(ContextCompat.getColor(mTextView.getContext(), R.color.vrRed));
                mTextView.setBackgroundResource(R.color.white_1);
            } else {
                mTextView.setTextColor(ContextCompat.getColor(mTextView.getContext(), R.color.white));
                mTextView.setBackgroundResource(R.color.vrRed_2_alt);
            }

            mTextView.setText(item.day);
        }

        @Override
        public void onClick(View view) {
            setOpenPosition(getAdapterPosition());
        }
    }

    private class ExpandedViewHolder extends CollapsedViewHolder {


        private final RecyclerView mRecycler;

        ExpandedViewHolder(ViewGroup parent) {
            super(parent, R.layout.list_item_schedule_expanded);

            mRecycler = itemView.findViewById(R.id.recyclerSchedule);
            mRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }

        @Override
        void set(ScheduleItem item, int currentPosition) {
            super.set(item, currentPosition);

            // Each bind builds a fresh inner adapter from the day's shows, so the expanded row
            // always lists the programmes of the day just bound.
            mRecycler.setAdapter(new ScheduleInnerAdapter(item.shows));
        }
    }
}
