/*
 * Keeps a user's name, avatar and roar text, with a copy constructor, an emptiness test and a
 * field-by-field comparison.
 */
package com.vellario.dreamtree.app.model;

import android.text.TextUtils;

public class Profile {
    private String name_ = "";
    private String avatar_ = "";
    private String roar_ = "";

    public Profile(){}

    public Profile(Profile p){
        name_ = p.name();
        avatar_ = p.avatar();
        roar_ = p.roar();
    }

    public Profile(String name,String avatar,String roar){
        name_ = name;
        avatar_ = avatar;
        roar_ = roar;
    }

    public void setName(String str){
        name_ = str;
    }
    public String name(){
        return name_;
    }

    public void setAvatar(String str){
        avatar_ = str;
    }
    public String avatar(){
        return avatar_;
    }

    public void setRoar(String str){
        roar_ = str;
    }
    public String roar(){
        return roar_;
    }

    /**
     * True only when all three fields are null or empty.
     */
    public boolean isEmpty(){
        return (TextUtils.isEmpty(name_) && TextUtils.isEmpty(avatar_) && TextUtils.isEmpty(roar_));
    }

    /**
     * Takes a Profile, so it overloads rather than overrides Object.equals. A null argument, or a
     * null field in this profile, throws NullPointerException.
     */
    public boolean equals(Profile p){
        return name_.equals(p.name()) && avatar_.equals(p.avatar()) && roar_.equals(p.roar());
    }
}
