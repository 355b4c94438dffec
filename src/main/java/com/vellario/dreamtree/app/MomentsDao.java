/*
 * Keeps a local SQLite cache of moments in a moments table on the shared DatabaseHelper database.
 * The constructor opens a writable database once and every query runs on that handle. Most methods
 * first call creatTable, whose CREATE TABLE IF NOT EXISTS lets each run before the table exists;
 * comments and likes are stored as JSON array text and converted back to lists when rows are read.
 */
package com.vellario.dreamtree.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellario.dreamtree.app.model.Moment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 朋友圈数据库操作类
 */
public class MomentsDao {
	public static final String SQL_INSERT_TABLE_Moments = "insert into moments " +
			"(avatar, comments, images, likes, moment_id, text, thumbnails, time, user_id, user_name) " +
			"values(?,?,?,?,?,?,?,?,?,?)";
	/**
	 * moment_id is UNIQUE, so the same moment can be stored only once; _id is a separate
	 * autoincrement key.
	 */
	public static final String SQL_CREATE_TABLE_Moments = "CREATE TABLE if not exists moments (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "avatar TEXT NOT NULL, " +
                "comments TEXT DEFAULT '', " +
                "images TEXT, " +
                "likes TEXT DEFAULT '', " +
                "moment_id INTEGER NOT NULL UNIQUE, " +
                "text TEXT, " +
                "thumbnails TEXT, " +
                "time INTEGER NOT NULL, " +
				"user_id INTEGER NOT NULL, " +
				"user_name TEXT" +
			");";
			private SQLiteDatabase db;
	
	private SQLiteOpenHelper mOpenHelper;
	
	/**
	 * Opens the writable database up front; every method below reuses this handle.
	 */
	public MomentsDao(Context context){
		mOpenHelper = DatabaseHelper.getInstance(context);
		db = mOpenHelper.getWritableDatabase();
	}
	
	/**
	 * 保存朋友圈数据
	 */
	public boolean save(Moment moment){
		boolean b = true;
		creatTable();
		try{
			// Comments and likes are converted to JSON array strings via Utils. Any SQL error,
			// including a second insert of an existing moment_id, is caught and reported as false.
			db.execSQL(SQL_INSERT_TABLE_Moments,
					new Object[]{moment.getAvatar(),
							Utils.getCommentsArray(moment.getComments()).toString(),
							moment.getImages(),
							Utils.getLikesArray(moment.getLikes()).toString(),
							moment.getMomentId(),
							moment.getText(),
							moment.getThumbnails(),
							moment.getTime(),
							moment.getUserId(),
							moment.getName()
					});
		}catch(Exception e){
			b = false;
		}
		return b;
	}
	
	
	/**
	 * 获取朋友圈数据
	 */
	public List<Moment> queryAll(){
		creatTable();
		// No ORDER BY is given, so rows come back in whatever order SQLite returns.
		Cursor cursor = db.rawQuery("select * from moments", null);
		List<Moment> list = new ArrayList<>();
		if(cursor != null){
			while(cursor.moveToNext()){
				// A JSON error in one row's comments or likes skips just that row; the others are
				// still returned.
				try {
					Moment moment = new Moment(cursor.getInt(cursor.getColumnIndex("user_id")));
					moment.setName(cursor.getString(cursor.getColumnIndex("user_name")));
					moment.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));

					String commentString = cursor.getString(cursor.getColumnIndex("comments"));
					moment.setComments(Utils.getComments(new JSONArray(commentString)));

					moment.setImages(cursor.getString(cursor.getColumnIndex("images")));

					String likesString = cursor.getString(cursor.getColumnIndex("likes"));
					moment.setLikes(Utils.getLikes(new JSONArray(likesString)));

					moment.setMomentId(cursor.getInt(cursor.getColumnIndex("moment_id")));
					moment.setText(cursor.getString(cursor.getColumnIndex("text")));
					moment.setThumbnails(cursor.getString(cursor.getColumnIndex("thumbnails")));
					moment.setTime(cursor.getInt(cursor.getColumnIndex("time")));
					list.add(moment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	
	public List<Moment> queryPageData(int lastid){
		creatTable();
		List<Moment> list = new ArrayList<>();
		// Returns moments with ids above lastid, highest first, at most 20: with ids 1 to 50
		// stored and lastid 10 the result is 50 down to 31.
		Cursor cursor = db.rawQuery("select * from moments where moment_id>"+lastid+" order by moment_id desc limit 20", null);
		if(cursor != null){
			while(cursor.moveToNext()){
				try {
					Moment moment = new Moment(cursor.getInt(cursor.getColumnIndex("user_id")));
					moment.setName(cursor.getString(cursor.getColumnIndex("user_name")));
					moment.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));

					String commentString = cursor.getString(cursor.getColumnIndex("comments"));
					moment.setComments(Utils.getComments(new JSONArray(commentString)));

					moment.setImages(cursor.getString(cursor.getColumnIndex("images")));

					String likesString = cursor.getString(cursor.getColumnIndex("likes"));
					moment.setLikes(Utils.getLikes(new JSONArray(likesString)));

					moment.setMomentId(cursor.getInt(cursor.getColumnIndex("moment_id")));
					moment.setText(cursor.getString(cursor.getColumnIndex("text")));
					moment.setThumbnails(cursor.getString(cursor.getColumnIndex("thumbnails")));
					moment.setTime(cursor.getInt(cursor.getColumnIndex("time")));
					list.add(moment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	
	/**
	 * 删除一条朋友圈数据
	 */
	public boolean deleteById(int moment_id){
		boolean b = true;
		creatTable();
		try{
			// Returns true even when no row has that moment_id, since execSQL does not report
			// affected rows.
			db.execSQL("delete from moments where moment_id = ?", new Object[]{moment_id});
		}catch(Exception e){
			b = false;
		}
		return b;
	}
	
	/**
	 *  清空moments数据并重置序列
	 *  
	 */
	public boolean clearTable(){
		boolean b = false;
		String sql = "DELETE FROM moments;";
		try {
			db.execSQL(sql);
			// Once the rows are gone, the sequence reset makes the next inserted row get _id 1.
			// Unlike the other methods, this does not create the table first; if it is missing,
			// the error is caught and false is returned.
			revertSeq();
			b = true;
		} catch (Exception e) {
		}
		return b;
	}
	
	/**
	 * 重置自增序列,从0开始
	 */
	private void revertSeq(){
		// sqlite_sequence holds the last AUTOINCREMENT value per table; setting it to 0 restarts
		// numbering for moments.
		String sql="update sqlite_sequence set seq=0 where name='moments'";
		db.execSQL(sql);
	}
	
	
	/**
	 * 创建或打开已存在的数据库表
	 */
	public boolean creatTable(){
		boolean b = false;
		try {
			db.execSQL(SQL_CREATE_TABLE_Moments);
			b = true;
		} catch (Exception e) {
			// Do nothing.
		}
		return b;
	}

	public int getDataCount() {
		int count = 0;
		try {
			// Does not call creatTable; any error, such as a missing table, yields 0.
			Cursor cursor = db.rawQuery("select count(*) from moments", null);   
			cursor.moveToFirst(); 
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
		}
		return count;
	}

}
