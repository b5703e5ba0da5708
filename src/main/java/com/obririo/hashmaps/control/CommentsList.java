package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.model.Comment;
import com.obririo.hashmaps.model.HashTag;

/**
 * This class represents a list of related comments.
 */
public class CommentsList
{
    /**
     * Number of comments shown while collapsed. The see-more label shows the rest, so 5 comments
     * show "3".
     */
    public static final int MAX_COLLAPSED_ITEMS_COUNT = 2;

    private ExpandingRecyclerView mCommentsList;
    private CommentsListAdapter mCommentsListAdapter;
    private View mRoot;
    private final HashTag mTag;
    private TextView mSeeMore;
    private boolean mIsCollapsed;
    private TagDetailActivity mParentActivity;

    /**
     * Create an instance of the {@link com.obririo.hashmaps.control.CommentsList} class by associating
     * it with a tagDetailActivity and a hashtag object.
     * @param tagDetailActivity the associated {@link TagDetailActivity} object
     * @param tag the associated {@link com.obririo.hashmaps.model.HashTag} object
     */
    public CommentsList(final TagDetailActivity tagDetailActivity, final HashTag tag)
    {
        this(tagDetailActivity, tag, true);
    }

    /**
     * Create an instance of the {@link com.obririo.hashmaps.control.CommentsList} class by associating
     * it with a tagDetailActivity and a hashtag object.
     * @param tagDetailActivity the associated {@link TagDetailActivity} object
     * @param tag the associated {@link com.obririo.hashmaps.model.HashTag} object
     * @param canCollapse If canCollapse is true, hide the comments after a certain number (MAX_COLLAPSED_ITEMS_COUNT)
     */
    public CommentsList(final TagDetailActivity tagDetailActivity,
                        final HashTag tag,
                        final boolean canCollapse)
    {
        mTag = tag;
        // With canCollapse false the list starts expanded and the see-more button stays hidden.
        mIsCollapsed = canCollapse;
        mParentActivity = tagDetailActivity;

        // init must run first, because it creates mSeeMore, which notifyDataSetChanged uses. The
        // adapter is built afterwards from the collapsed state set above.
        init();
        initComments();
    }

    /**
     * Initialize the commentsList control.
     */
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater)App.getContext()
                                                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.comments_list, null);
        mCommentsList = (ExpandingRecyclerView)mRoot.findViewById(R.id.comments_list);
        mSeeMore = (TextView)mRoot.findViewById(R.id.comments_list_see_more);

        ViewHelper.addOnTouchRevealAnimation(mSeeMore);
        mSeeMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (mIsCollapsed)
                {
                    expand();
                }
                else
                {
                    collapse();
                }
            }
        });

        // Runs before the adapter exists, so it only touches mSeeMore and the parent activity.
        notifyDataSetChanged();
    }

    private void initComments()
    {
        mCommentsListAdapter = new CommentsListAdapter(this, mTag.commentList, mIsCollapsed);
        mCommentsList.setAdapter(mCommentsListAdapter);
        mCommentsList.setLayoutManager(new LinearLayoutManager(App.currentActivityContext)
        {
            @Override
            public boolean canScrollVertically()
            {
                // The list never scrolls by itself, so vertical scrolling is left to the
                // containing view.
                return false;
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                App.currentActivityContext,
                DividerItemDecoration.VERTICAL)
        {
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view,
                                       RecyclerView parent,
                                       RecyclerView.State state)
            {
                int itemPosition = parent.getChildAdapterPosition(view);

                // No divider is drawn after the last comment, so the list ends without a trailing
                // line.
                if (itemPosition == parent.getAdapter().getItemCount() - 1)
                {
                    outRect.setEmpty();
                }
                else
                {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(App.currentActivityContext,
                                          R.drawable.comments_list_divider));
        mCommentsList.addItemDecoration(dividerItemDecoration);

        notifyDataSetChanged();
    }

    /**
     * Notifies the comment list when the underlying data has been changed.
     */
    private void notifyDataSetChanged()
    {
        // An empty list hands control back to the activity, for example after the last comment is
        // removed.
        if (mTag.commentList.isEmpty())
        {
            mParentActivity.initComments();
        }
        else if (mIsCollapsed && mTag.commentList.size() > MAX_COLLAPSED_ITEMS_COUNT)
        {
            mSeeMore.setVisibility(View.VISIBLE);

            mSeeMore.setText(String.format(
                    App.getContext().getResources().getString(R.string.comments_list_see_more),
                    Integer.toString(mTag.commentList.size() - MAX_COLLAPSED_ITEMS_COUNT)));
        }
        else if (mIsCollapsed || mTag.commentList.size() <= MAX_COLLAPSED_ITEMS_COUNT)
        {
            // Nothing is left to fold. An expanded list that still has more keeps its label as it
            // is: see-less after an expand, hidden when the list cannot collapse.
            mSeeMore.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a specified comment from the comment list.
     * @param comment the object to be removed
     */
    public void remove(Comment comment)
    {
        mCommentsListAdapter.remove(comment);
        // Recomputes the see-more visibility and count from mTag.commentList after the removal.
        notifyDataSetChanged();
    }

    private void collapse()
    {
        mIsCollapsed = true;

        mCommentsListAdapter.collapse();
        // The label counts the hidden comments, for example 4 comments give "2".
        mSeeMore.setText(String.format(
                App.getContext().getResources().getString(R.string.comments_list_see_more),
                Integer.toString(mTag.commentList.size() - MAX_COLLAPSED_ITEMS_COUNT)));
    }

    private void expand()
    {
        mIsCollapsed = false;
        mCommentsListAdapter.expand();
        mSeeMore.setText(App.getContext().getResources().getString(R.string.comments_list_see_less));
    }

    /**
     * Gets the view associated with the comment list.
     * @return the associated view
     */
    public View getView()
    {
        return mRoot;
    }
}
