/*
 * Holds one feed post with its author, text, image strings and time, plus mutable lists of likes
 * and comments. The author id is fixed at construction and every other field is set afterwards.
 * The helper methods scan those lists by user id to answer "has liked", "has commented" and "what
 * is this user's name". Name lookup falls back to LocalStorage and then to the anonymous string.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A post in the moments feed with its likes and comments; times are in seconds.
 */
public class Moment {
    /**
     * The author's id, fixed by the constructor. getCommentUserName compares against it to return
     * the author's own name.
     */
    private int userId_;
    private int momentId_;
    private String name_;
    private String avatar_;
    private String text_;
    private String images_;
    private String thumbnails_;
    private int time_;
    /**
     * Both lists start empty, so the scans below work on a fresh moment. setLikes and setComments
     * swap in the caller's list, and later addLike and removeLike act on that list.
     */
    private List<Like> likes_ = new ArrayList<>();
    private List<Comment> comments_ = new ArrayList<>();

    public Moment(int userId) {
        userId_ = userId;
    }

    public int getUserId() {
        return userId_;
    }

    public int getMomentId() {
        return momentId_;
    }

    public void setMomentId(int momentId) {
        momentId_ = momentId;
    }

    public String getName() {
        return name_;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String getAvatar() {
        return avatar_;
    }

    public void setAvatar(String avatar) {
        avatar_ = avatar;
    }

    public String getText() {
        return text_;
    }

    public void setText(String text) {
        text_ = text;
    }

    public String getImages() {
        return images_;
    }

    public void setImages(String images) {
        images_ = images;
    }

    public String getThumbnails() {
        return thumbnails_;
    }

    public void setThumbnails(String thumbnails) {
        thumbnails_ = thumbnails;
    }

    public int getTime() {
        return time_;
    }

    public void setTime(int time) {
        time_ = time;
    }

    public List<Like> getLikes() {
        return likes_;
    }

    public void setLikes(List<Like> likes) {
        likes_ = likes;
    }

    public List<Comment> getComments() {
        return comments_;
    }

    public void setComments(List<Comment> comments) {
        comments_ = comments;
    }

    /**
     * Linear scan that returns on the first like from this user; false when the list is empty.
     */
    public boolean isUserLiked(int userId) {
        for (Like like : likes_) {
            if (like.userId_ == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any comment counts, replies included, since replyTo is not checked.
     */
    public boolean isUserCommented(int userId) {
        for (Comment comment : comments_) {
            if (comment.userId_ == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends without checking isUserLiked, so the caller must avoid duplicates. If one slips in,
     * removeLike still drops it, because that method removes every match.
     */
    public void addLike(Like like) {
        likes_.add(like);
    }

    public void removeLike(int userId) {
        // Removing through the iterator avoids ConcurrentModificationException. Every like by this
        // user is removed, not just the first.
        for (Iterator<Like> it = likes_.iterator(); it.hasNext(); ) {
            if (it.next().userId_ == userId) {
                it.remove();
            }
        }
    }

    /**
     * Name of a user met in this moment (author, commenters, likers), else the stored one.
     */
    public String getCommentUserName(Context context, int userId) {
        // Checked in this order: author, then the first commenter with the id, then the first
        // liker. For example, a user who both commented and liked gets the name stored on the
        // comment.
        if (userId == userId_) {
            return name_;
        }
        for (Comment comment : comments_) {
            if (comment.userId_ == userId) {
                return comment.name_;
            }
        }
        for (Like like : likes_) {
            if (like.userId_ == userId) {
                return like.name_;
            }
        }
        // Only reached when the user appears nowhere in this moment. An empty stored name becomes
        // the anonymous string.
        String name = LocalStorage.name(context, userId);
        return name.isEmpty() ? context.getString(R.string.anonymous) : name;
    }

    public static class Like {
        private int userId_;
        private int momentId_;
        /**
         * Defaults to "" so getName and getAvatar never return null here, unlike the moment's own
         * name and avatar, which stay null until set.
         */
        private String name_ = "";
        private String avatar_ = "";

        public Like(int userId, int momentId) {
            userId_ = userId;
            momentId_ = momentId;
        }

        public int getUserId() {
            return userId_;
        }

        public int getMomentId() {
            return momentId_;
        }

        public String getName() {
            return name_;
        }

        public void setName(String name) {
            name_ = name;
        }

        public String getAvatar() {
            return avatar_;
        }

        public void setAvatar(String avatar) {
            avatar_ = avatar;
        }
    }

    /**
     * replyTo is the id of the user replied to; 0 for a plain comment.
     */
    public static class Comment {
        private int userId_;
        private int momentId_;
        private int replyTo_;
        private String content_ = "";
        private String name_ = "";
        private String avatar_ = "";
        /**
         * Stays 0 until setTime is called.
         */
        private int time_;

        public Comment(int userId, int momentId) {
            userId_ = userId;
            momentId_ = momentId;
        }

        public int getUserId() {
            return userId_;
        }

        public int getMomentId() {
            return momentId_;
        }

        public int getReplyTo() {
            return replyTo_;
        }

        public void setReplyTo(int replyTo) {
            replyTo_ = replyTo;
        }

        public String getContent() {
            return content_;
        }

        public void setContent(String content) {
            content_ = content;
        }

        public String getName() {
            return name_;
        }

        public void setName(String name) {
            name_ = name;
        }

        public String getAvatar() {
            return avatar_;
        }

        public void setAvatar(String avatar) {
            avatar_ = avatar;
        }

        public int getTime() {
            return time_;
        }

        public void setTime(int time) {
            time_ = time;
        }
    }
}
