/*
 * Binds a list of comments to RecyclerView rows, each showing the creator info, the comment text
 * and an options button that opens a popup menu. The menu offers delete on the signed-in user's
 * own comments and flag on everyone else's. Either choice goes through a confirmation dialog and
 * then an asynchronous network request, with a toast on failure. A collapsed flag caps how many
 * rows are shown. add, remove, collapse and expand each change the state first and then call
 * notifyDataSetChanged so the list redraws.
 */
package com.obririo.hashmaps.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Comment;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.DeleteComment;
import com.obririo.hashmaps.network.FlagComment;

import java.util.List;

public class CommentsListAdapter extends RecyclerView.Adapter<CommentsListAdapter.ViewHolder> {
    /**
     * Holds the caller's list reference itself, so add and remove here change that same list.
     * Changes made to it elsewhere appear only after a notify call.
     */
    private final List<Comment> mComments;
    /**
     * Receives successful deletes; deleteComment calls its remove instead of this adapter's own
     * remove.
     */
    private final CommentsList mCommentsList;
    /**
     * While true, getItemCount caps the rows at CommentsList.MAX_COLLAPSED_ITEMS_COUNT; collapse
     * and expand toggle it.
     */
    private boolean mIsCollapsed;

    public CommentsListAdapter(CommentsList commentsList, List<Comment> objects, boolean isCollapsed) {
        mComments = objects;
        mCommentsList = commentsList;
        mIsCollapsed = isCollapsed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates through the current activity context held by App rather than through the
        // parent's context.
        LayoutInflater inflater = (LayoutInflater) App.currentActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.comments_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Comment comment = mComments.get(position);
        final View row = holder.itemView;

        // Creation info.
        View creationInfoLayout = row.findViewById(R.id.comments_list_item_creation_info_layout);
        ImageView profilePhoto = (ImageView) row.findViewById(R.id.comments_list_item_profile_photo);
        TextView name = (TextView) row.findViewById(R.id.comments_list_item_name);
        TextView time = (TextView) row.findViewById(R.id.comments_list_item_time);
        ViewHelper.setCreationInfo(comment.creator, comment.creationTimeText,
                creationInfoLayout, profilePhoto, name, time);

        // Comment text.
        TextView text = (TextView) row.findViewById(R.id.comments_list_item_text);
        text.setText(comment.text);

        // Options text view.
        final TextView optionsView = (TextView) row.findViewById(R.id.comments_list_item_menu);
        optionsView.setTypeface(App.currentActivityContext.getTypeFace());

        // Menu.
        final PopupMenu menu = new PopupMenu(App.currentActivityContext, optionsView);
        menu.inflate(R.menu.comment_menu);
        // Own comments hide the flag item and other users' comments hide the delete item, so a row
        // shows only the action that fits its owner.
        if (User.isMe(comment.creator.userID)) {
            menu.getMenu().findItem(R.id.comment_menu_flag).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.comment_menu_delete).setVisible(false);
        }

        // Handle item clicks.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true tells the popup the click was handled; any item other than delete
                // or flag returns false.
                boolean onItemClicked = true;

                if (item.getItemId() == R.id.comment_menu_delete) {
                    deleteCommentConfirm(comment);
                } else if (item.getItemId() == R.id.comment_menu_flag) {
                    flagCommentConfirm(comment);
                } else {
                    onItemClicked = false;
                }

                return onItemClicked;
            }
        });

        ViewHelper.addOnTouchRevealAnimation(optionsView);

        optionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Collapsing never adds rows: with fewer comments than the cap, Math.min returns the real
        // size and every comment is shown.
        int count = mComments.size();
        if (mIsCollapsed) {
            count = Math.min(CommentsList.MAX_COLLAPSED_ITEMS_COUNT, count);
        }

        return count;
    }

    public void add(Comment comment) {
        // Appends at the end and redraws the whole list; when collapsed and already at the cap,
        // the new comment is not visible until expand.
        mComments.add(comment);
        CommentsListAdapter.this.notifyDataSetChanged();
    }

    public void remove(Comment comment) {
        // Uses List.remove(Object), which matches by equals; if the comment is absent the list is
        // unchanged but the redraw still happens.
        mComments.remove(comment);
        CommentsListAdapter.this.notifyDataSetChanged();
    }

    /**
     * Only the positive button leads to deleteComment; the negative button just closes the dialog.
     */
    private void deleteCommentConfirm(final Comment comment) {
        new AlertDialog.Builder(App.currentActivityContext)
                .setTitle(App.getContext().getResources().getString(R.string.activity_tag_detail_delete_comment_title))
                .setMessage(App.getContext().getResources().getString(R.string.activity_tag_detail_delete_comment_message))
                .setIcon(App.getContext().getResources().getDrawable(R.drawable.ic_delete_black_24dp, null))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteComment(comment);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                })
                .show();
    }

    private void deleteComment(final Comment comment) {
        // The tap is logged before the request is sent, so it counts even when the delete then
        // fails or is cancelled.
        Instrumentation.LogTapAction(EventPropertyValue.comment_delete);
        new DeleteComment(comment, new AsyncResponse<Boolean>() {
            @Override
            public void processFinish(Boolean success) {
                if (success) {
                    // On success the removal goes through CommentsList rather than this adapter's
                    // remove.
                    mCommentsList.remove(comment);
                } else {
                    // A false result leaves the comment in the list and only shows a failure
                    // toast.
                    CustomToast.makeText(R.string.action_failed).show();
                }
            }

            // A cancelled request shows no toast and leaves the list untouched.
            @Override
            public void processCancel(ErrorType errorType) {
                // Do nothing.
            }

        }).executeRequest();
    }

    private void flagCommentConfirm(final Comment comment) {
        // Signed-out users are sent to sign-in with a flag-specific request code instead of seeing
        // the dialog; nothing is flagged on that path.
        if (!User.hasSignedIn()) {
            SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_FLAG_COMMENT);
        } else {
            new AlertDialog.Builder(App.currentActivityContext)
                    .setTitle(App.getContext().getResources().getString(R.string.activity_tag_detail_flag_comment_title))
                    .setMessage(App.getContext().getResources().getString(R.string.activity_tag_detail_flag_comment_message))
                    .setIcon(App.getContext().getResources().getDrawable(R.drawable.ic_error_outline_black_24dp, null))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            flagComment(comment);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    })
                    .show();
        }
    }

    private void flagComment(Comment comment) {
        Instrumentation.LogTapAction(EventPropertyValue.comment_flag);
        new FlagComment(comment, new AsyncResponse<Object>() {
            @Override
            public void processFinish(Object result) {
                // Only a null result counts as failure; any non-null result leaves the screen
                // unchanged, with no success message.
                if (result == null) {
                    CustomToast.makeText(R.string.action_failed).show();
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
                // Do nothing.
            }

        }).executeRequest();
    }

    public void collapse() {
        this.mIsCollapsed = true;
        // Redraws so getItemCount is asked again and rows past the cap drop out.
        this.notifyDataSetChanged();
    }

    public void expand() {
        this.mIsCollapsed = false;
        // Redraws so the rows hidden while collapsed are bound and shown.
        this.notifyDataSetChanged();
    }

    /**
     * View Holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keeps only itemView; onBindViewHolder looks up the child views again on each bind.
         */
        ViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
