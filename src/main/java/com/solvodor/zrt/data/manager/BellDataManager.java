/*
 * Process-wide in-memory cache of CameraDevice bells that is refilled from the device database and
 * edited by uid. getBells hands out the one shared list itself, and nothing here synchronizes
 * access to it.
 */
package com.solvodor.zrt.data.manager;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BellDataManager {
	/**
	 * The nested class is initialised, and the single instance built, only on the first
	 * getInstance call; JVM class initialisation makes that creation happen once even across
	 * threads.
	 */
	static class Holder{
		static BellDataManager instance = new BellDataManager();
	}
	
	
	private List<CameraDevice> bells = new ArrayList<>();
	public static BellDataManager getInstance(){
		return Holder.instance;
	}
	
	private BellDataManager(){
	}
	public List<CameraDevice> getBells(){
		// Covers a null list stored by reloadBells, so callers always receive a list.
		if(bells==null){
			bells= new ArrayList<>();
		}
		return bells;
	}
	public void reloadBells(){
		// Replaces the whole cache with the database contents, so a bell added only through
		// saveBell and never written to the database is gone afterwards.
		bells = IotcManager.getDatabase().queryDevices();
	}
	public void saveBell(CameraDevice bell){
		if(bell==null){
			return;
		}
		List<CameraDevice> localBells = getBells();
		if(!localBells.isEmpty()){
			// The loop scans the whole list, so if a uid appears twice the last index wins: with
			// uids [A, B, A] a new A replaces index 2. Every cached bell needs a non-null uid for
			// the equals call.
			int idx=-1;
			for(int i=0;i<localBells.size();i++){
				CameraDevice localBell = localBells.get(i);
				if(localBell.getUid().equals(bell.getUid())){
					idx=i;
				}
			}
			if(idx>=0&&idx<localBells.size()){
				localBells.set(idx, bell);
			}else{
				localBells.add(bell);
			}
		}else{
			localBells.add(bell);
		}
	}
	public CameraDevice getBellByUid(String uid){
		if(Checks.isEmptyString(uid)){
			return null;
		}
		for(CameraDevice cd:getBells()){
			if(cd.getUid().equals(uid)){
				return cd;
			}
		}
		return null;
	}
	
	public void removeBell(String uid){
		if(Checks.isEmptyString(uid)){
			return ;
		}
		Iterator<CameraDevice> i = getBells().iterator();
		while(i.hasNext()){
			CameraDevice bell=i.next();
			// Removing through the iterator deletes every bell with this uid without a
			// ConcurrentModificationException.
			if(uid.equals(bell.getUid())){
				i.remove();
			}
		}
	}
	public boolean isEmpty(){
		// Reads the field directly, so unlike getBells it never creates a list.
		return Checks.isEmptyCollection(bells);
	}
	
	/**
	 * Matches on getName, not uid. Reads bells directly, so a null list gives null.
	 */
	public CameraDevice getBellByName(String name){
		if(name==null){
			return null;
		}
		if(bells!=null){
			for(CameraDevice d:bells){
				if(d!=null&&name.equals(d.getName())){
					return d;
				}
			}
		}
		
		return null;
	}
	
	
}
