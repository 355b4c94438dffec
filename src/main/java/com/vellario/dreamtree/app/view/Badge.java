package com.vellario.dreamtree.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vellario.dreamtree.app.Utils;

public class Badge {
	
	Context context_;
	
    public Badge(Context context) {
    	context_ = context;
    }
    
    
    public static boolean isBadgeAction(String action) {
    	return action != null && action.startsWith("com.vellario.dreamtree.app.") && action.endsWith(".badge");
    }

    public static String getActionForChat(int chatTo) {
    	return "com.vellario.dreamtree.app.CHATS." + chatTo;
    }
    
    
    public boolean isEmpty(String action) {
    	return Utils.getSharedPreferences(context_).getInt(name(action), 0) == 0;
    }
    
    public boolean isHeadmasterRoutineEmpty() {
    	return isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS") &&
    		isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL") &&
    		isEmpty("com.vellario.dreamtree.app.MENUS");
    }
    
    public boolean isTeacherRoutineEmpty() {
    	return	isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS") &&
				isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL") &&
    			isEmpty("com.vellario.dreamtree.app.MENUS") &&
    			isEmpty("com.vellario.dreamtree.app.CLASS_NEWS") &&
    			isEmpty("com.vellario.dreamtree.app.HOMEWORK");
    }

    public boolean isParentRoutineEmpty() {
    	return	isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS") &&
    			isEmpty("com.vellario.dreamtree.app.MENUS") &&
    			isEmpty("com.vellario.dreamtree.app.CLASS_NEWS") &&
    			isEmpty("com.vellario.dreamtree.app.HOMEWORK");
    }
    
    public int getCount(String action) {
    	return Utils.getSharedPreferences(context_).getInt(name(action), 0);
    }
    
    public void increment(String action) {
    	int count = getCount(action);
    	
    	SharedPreferences p = Utils.getSharedPreferences(context_);
    	SharedPreferences.Editor editor = p.edit();
    	editor.putInt(name(action), count + 1);
    	editor.commit();
    }
    
    public void clear(String action) {
    	SharedPreferences p = Utils.getSharedPreferences(context_);
    	SharedPreferences.Editor editor = p.edit();
    	editor.putInt(name(action), 0);
    	editor.commit();
    }
	
    public void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action + ".badge");
        context_.sendBroadcast(intent);
    }

    private String name(String action) {
    	return "BADGE_" + action;
    }
    
}
