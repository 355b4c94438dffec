/*
 * Plain holder for a person listed against a student, with name, avatar path, relation and student
 * id.
 */
package com.vellario.dreamtree.app.model;

public class Picker {
    /**
     * Text fields start empty, so after the shorter constructors the getters return empty strings
     * rather than null.
     */
    public String userName_ = "";
    public String userAvatarPath_ = "";
    public String relation_ = "";
    public int studentId_;

    public Picker(){}

    public Picker(int studentId) {
        studentId_ = studentId;
    }

    public Picker(String username,String userAvatarPath,String relation,int studentId)
    {
        userName_ = username;
        userAvatarPath_ = userAvatarPath;
        relation_ = relation;
        studentId_ = studentId;
    }

    public String getUserName()
    {
        return userName_;
    }
    public String getUserAvatarPath()
    {
        return userAvatarPath_;
    }
    public void setUserAvatarPath(String userAvatarPath)
    {
        userAvatarPath_ = userAvatarPath;
    }

    public String getRelation()
    {
        return relation_;
    }
}
