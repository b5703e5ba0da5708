/*
 * Extends HashTag with the extra parts of a detailed tag JSON: like state, like, save and visit
 * counts, comments, and topic categories for both the tag and its entity. The base JSON
 * constructor runs first and fills the shared fields. This constructor then reads the rest in
 * order inside one try block, so a failure at any step is logged and the later steps are left
 * unread.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashTagDetail extends HashTag {

    public HashTagDetail(JSONObject jsonData) {
        super(jsonData);

        try {
            // A missing Liked key defaults to false.
            this.liked = jsonData.optBoolean("Liked");

            JSONObject likeCount = jsonData.optJSONObject("Likes");
            if (likeCount != null) {
                // Count defaults to 0 when the object exists without it; an absent object leaves
                // the field at its initial 0.
                super.likeCount = likeCount.optInt("Count", 0);
            }

            JSONObject saveCount = jsonData.optJSONObject("Saves");
            if (saveCount != null) {
                super.saveCount = saveCount.optInt("Count", 0);
            }

            JSONObject visitCount = jsonData.optJSONObject("Visits");
            if (visitCount != null) {
                super.visitCount = visitCount.optInt("Count", 0);
            }

            JSONObject comments = jsonData.optJSONObject("Comments");
            if (comments != null) {
                parseCommentList(this, comments);
            }

            JSONObject topics = jsonData.optJSONObject("Topics");
            if (topics != null) {
                super.categories = parseCategoryList(topics);
            }

            // The base constructor builds entity from this same Entity object, so the topics
            // attach to that instance.
            JSONObject eData = jsonData.optJSONObject("Entity");
            if (eData != null) {
                JSONObject tData = eData.optJSONObject("Topics");

                if (tData != null) {
                    super.entity.Topics = parseCategoryList(tData);
                }
            }

        } catch (Exception exp) {
            Instrumentation.LogException(exp);
        }
    }

    /**
     * Sets commentList to a new list only when Data is present. Each comment is parsed in its own
     * try, so a bad entry is logged and skipped while the others are kept in order, and every
     * comment gets the tag's id as tagId.
     */
    private void parseCommentList(HashTag tag, JSONObject jsonData) {
        JSONArray data= jsonData.optJSONArray("Data");

        if (data != null) {
            tag.commentList = new ArrayList<Comment>();

            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject commentData = (JSONObject) data.get(i);
                    Comment comment = new Comment();
                    comment.creator = StaticHelpers.getUser(commentData.optJSONObject("User"));
                    comment.text = commentData.optString("Text");
                    comment.id = commentData.optString("Id");
                    comment.tagId = tag.id;
                    // DateAdded is first converted to a local time string and then parsed into the
                    // stored date.
                    comment.setDateAdded(StaticHelpers.tryLocalTimeFormatParsing(StaticHelpers.getLocalTimeString(commentData.optString("DateAdded"))));
                    tag.commentList.add(comment);
                } catch (Exception ex) { //just catch comment json parsing exceptions alone, so that the other comments are still parsed
                    Instrumentation.LogException(ex);
                }
            }
        }
    }

    /**
     * Unlike the opt reads elsewhere, getString throws when Data is missing, and the constructor's
     * catch then skips the remaining steps.
     */
    protected List<Category> parseCategoryList(JSONObject jsonData) throws JSONException {

        return Category.parseCategories(jsonData.getString("Data"));
    }
}
