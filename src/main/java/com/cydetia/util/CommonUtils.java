/*
 * Static helpers for an Android app: pinging a host, detecting the OS, listing dex class names,
 * parsing "k:v" strings, growing lists, and writing or reading Java-serialized objects in files.
 * The lv methods use these helpers for startup checks. They compare install, update or build times
 * and the CRC of classes.dex against a serialized LK marker file. When an age limit passes, they
 * end the process or stall the calling thread. They read AbstractMainActivity.packageInfo or
 * buildConfig, so those must be set before the lv methods run.
 */
package com.cydetia.util;

import android.content.Context;

import com.landavik.AbstractMainActivity;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonUtils{
	private static HashMap<String,Integer> keyNamesToCodes = new HashMap<String,Integer>();
	private static Map<String, List<String>> classNamesCache = new HashMap<String, List<String>>();
	
	/**
	 * Blocks until ping ends. Exit code 0 gives true and any other code gives false. A process
	 * that cannot start throws IOException.
	 */
	public static boolean isHostAlive(String ip)throws IOException,InterruptedException{
		Runtime runtime = Runtime.getRuntime();
		Process proc = runtime.exec(new String[]{"ping", "-c", "1", ip});
		int exitValue = proc.waitFor();
		return (exitValue==0);		
	}
	
	
	public static enum OS{
		WINDOWS, LINUX, MAC, SOLARIS
	}

	// cached result of OS detection
	private static OS os = null;

	private static String appsDir;

	/**
	 * Classifies os.name by substring, tested in order, so "linux" matches "nux" and gives LINUX.
	 * A name matching none of them leaves os null, and the next call tests it again.
	 */
	public static OS getOS() {
		if (os == null) {
			String operSys = System.getProperty("os.name").toLowerCase();
			if (operSys.contains("win")) {
				os = OS.WINDOWS;
			} else if (operSys.contains("nix")
					|| operSys.contains("nux")
					|| operSys.contains("aix")) {
				os = OS.LINUX;
			} else if (operSys.contains("mac")) {
				os = OS.MAC;
			} else if (operSys.contains("sunos")) {
				os = OS.SOLARIS;
			}
			// else unknown OS
		}
		return os;
	}

	/**
	 * Calls getOS first, so the comparison also works before any other getOS call. An unknown OS
	 * gives false.
	 */
	public static boolean isLinux(){
		if(os==null)
			getOS();
		return os==OS.LINUX;
	}
	
	public static BufferedReader readFile(String fullFileName)throws IOException{
		return Files.newBufferedReader(Paths.get(fullFileName));
	}
	
	
	/**
	 * Keeps every dex class name containing pack anywhere, not only as a prefix, so "a.b" also
	 * matches "x.a.bc.D".
	 */
	public static List<String> getClasses(String pack, Context context) throws IOException {
	    List<String> classList = new ArrayList<>(50);
	    if(classNamesCache.get(pack)==null){
		    Enumeration<String> e ;
		    DexFile dexFile = new DexFile(context.getPackageCodePath());
            for (e = dexFile.entries(); e.hasMoreElements(); ) {
                String className = e.nextElement();
                if (className.contains(pack)){
                	classList.add(className);
                }
            }
            dexFile.close();
	    }
	    
	    return classList;
	}
	
	
	/**
	 * This will parse strings of equal map format - k1:v1,k2:v2...kn:vn
	 * @param vals
	 * @return
	 */
	public static Map strToMap(String vals){
		// Splits on commas, then each pair on colons, keeping only the first two parts. So
		// "a:1,b:2" gives {a=1,b=2} and "a:1:x" gives {a=1}. A repeated key keeps its last value.
		// A pair without a colon, including an empty input, throws IllegalArgumentException.
		Map map = new HashMap();
		try{
			String[] kvs = vals.split(",");
			for(String kv: kvs){
				String[] tkv = kv.split(":");
				map.put(tkv[0], tkv[1]);
			}
		}catch(ArrayIndexOutOfBoundsException cause){
			throw new IllegalArgumentException("Ill formatted string: "+vals);
		}
		
		return map;
	}
	
	
	public static LinkedHashMap strToLinkedHashMap(String vals){
		// Parses like strToMap, but keys keep their first-insertion order.
		LinkedHashMap map = new LinkedHashMap();
		try{
			String[] kvs = vals.split(",");
			for(String kv: kvs){
				String[] tkv = kv.split(":");
				map.put(tkv[0], tkv[1]);
			}
		}catch(ArrayIndexOutOfBoundsException cause){
			throw new IllegalArgumentException("Ill formatted string: "+vals);
		}
		
		return map;
	}	
	
	
	/**
	 * This will parse strings of format - k1,k2...kn
	 * @param vals
	 * @return
	 */	
	public static String[] strToArray(String vals){
		return vals.split(",");
	}
	
	
	/**
	 * Pads with nulls, then appends. With a list of size 2 and index 4, two nulls are added and
	 * val lands at index 4. An index already inside the list is replaced in place.
	 */
	public static void growAndSet(List lstToGrow,int index,Object val){
		int currsize = lstToGrow.size();
		if(currsize<=index){
			for(int i=0;i<index-currsize;i++){
				lstToGrow.add(null);
			}
			lstToGrow.add(val);
		}else{
			lstToGrow.set(index, val);
		}
		
		
	}
	
	public static Object readObj(String fileAtPath){
		ObjectInputStream ois=null;
		FileInputStream fis=null;
		try {
			fis = new FileInputStream(fileAtPath);
			ois = new ObjectInputStream(fis);
			// Any read or class failure returns null, just as a missing file does. Closing the file
			// stream also releases one whose header failed to read; if it never opened, close throws
			// and that is swallowed.
			return ois.readObject();
		} catch (IOException | ClassNotFoundException ioex) {
		} finally{
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * The finally block closes the stream even when writeObject throws, and the exception still
	 * propagates.
	 */
	public static void writeObj(Object obj,String fileAtPath)throws IOException{
		ObjectOutputStream  oos = null;
		try {
			oos = new ObjectOutputStream (new FileOutputStream(fileAtPath));
			oos.writeObject(obj);
		} finally{
			if(oos!=null){
				oos.close();
			}
		}
		
	}	
	
	
	
	/**
	 * The marker file is named by ldt in base 36. A missing marker is written with the current
	 * time. A present one is rewritten when crtdt minus lastUpdateTime is under 1000. Otherwise,
	 * after 90 days past lastUpdateTime, the process exits with probability 0.8. Any exception,
	 * including one from csm, prints a fixed-seed random number and exits with status 1.
	 */
	public static void lvlut() {
		try {
			long ldt = new Date(1194803728L).getTime();
			long crtdt = new Date(ldt).getTime();
			// Casting 90 to long first keeps the product, 7,776,000,000 ms, from overflowing int.
			long maxAge = (long) 90 * 24 * 3600 * 1000;
			long lastUpdateTime;
			lastUpdateTime =  AbstractMainActivity.packageInfo.lastUpdateTime;
			
			long csm = csm();
			
			String appDir = "";
			String fileName = Long.toString(ldt, 36);
			LK lk = (LK)readObj(appDir+fileName);
			if(lk!=null){
				long orgLdt = Long.parseLong(Long.toString(crtdt, 10));
				
				Random random = new Random();	
				if(crtdt-lastUpdateTime<1000){
					lk = new LK();
					lk.lkt = Long.toString(new Date().getTime(), 36);
					writeObj(lk,fileName);
				}else{
					if(new Date().getTime()>lastUpdateTime+maxAge  && random.nextDouble() < .80){
						System.exit(0);
					}
				}
					
			} else{
				lk = new LK();
				lk.lkt = Long.toString(new Date().getTime(), 36);
				writeObj(lk,fileName);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Random random = new Random (123456789L);
		    System.err.println (random.nextLong ());
		    System.exit(1);
		}
	}	

	/**
	 * Stores the data directory in appsDir, which later marker paths use. A missing marker is
	 * created with a timestamp and a CRC. Once the stored timestamp is over 90 days old, the
	 * thread loops forever in sleeps under 10 ms with probability about 0.2. Any exception exits
	 * with status 1.
	 */
	public static void lvcsm() {
		try {
			appsDir = AbstractMainActivity.packageInfo.applicationInfo.dataDir;

			long ldt = new Date(1194803728L).getTime();
			long maxAge = (long) 90 * 24 * 3600 * 1000;
			String fileName = Long.toString(ldt, 36);
			LK lk = (LK)readObj(appsDir+"/"+fileName);
			if(lk!=null){
				lk.csm = csm();
				LK curr = new LK();
				curr.csm = csm();
				// Parses lkt back from base 36, the form in which it is written.
				long orgLdt = Long.valueOf(lk.lkt,36);
				
				Random random = new Random();	
				if(curr.csm!=lk.csm){
					curr.lkt = Long.toString(new Date().getTime(), 36);
					writeObj(curr,fileName);
				}else{
					if(new Date().getTime()>orgLdt+maxAge){
						double dm = random.nextDouble();
						if(dm > .80){
							while(true){
								Thread.sleep((long)(dm*10));
								dm = random.nextDouble();
							}
						}
					}
				}
					
			}else{
				lk = new LK();
				lk.lkt = Long.toString(new Date().getTime(), 36);
				lk.csm = csm();
				writeObj(lk,appsDir+"/"+fileName);
			}
			

		} catch (Exception ex) {			
			Random random = new Random (123456789L);
		    System.err.println (random.nextLong ());
		    System.exit(1);
		}			
		System.err.println("starte sussfull:");
	}	
	
	
	/**
	 * Reads the long BUILD_TIME by reflection. Past BUILD_TIME plus maxAge, the thread loops
	 * forever with probability about 0.7. A missing field or any other exception prints a base-36
	 * string and exits with status 1.
	 */
	public static void lvbt(){
		try {
			long bt = 1814479821L;
			long maxAge = bt;
			Random random = new Random();
			Class buildClazz = AbstractMainActivity.buildConfig;
			Field btfield = buildClazz.getDeclaredField("BUILD_TIME");
			long btimefromapk = btfield.getLong(null);
			
			if((new Date().getTime()>btimefromapk+maxAge)){
				double dm = random.nextDouble();
				if(dm > .30){
					while(true){
						Thread.sleep((long)(dm*10));
						dm = random.nextDouble();
					}
				}
			}
			
		} catch (Exception e) {
			long refDate1 = 1111338921L;
			String buildtime= Long.toString(refDate1, 36);
			System.err.println(buildtime);
			System.exit(1);
        }    	
	}	
	/**
	 * Returns the CRC-32 recorded for classes.dex. An APK without that entry gives a
	 * NullPointerException, which callers turn into exit status 1.
	 */
	private static long csm() throws IOException{
		ZipFile zf = new ZipFile(AbstractMainActivity.packageInfo.applicationInfo.sourceDir);
		ZipEntry classes = zf.getEntry("classes.dex");
		return classes.getCrc();
	}	
	
	/**
	 * lkt holds a millisecond time in base 36, and csm holds a classes.dex CRC. Only lvcsm fills
	 * csm.
	 */
	public static class LK implements Serializable{
		private String lkt;
		private long csm;
	}
	
	/**
	 * Divides by 1,000,000 and truncates, so a span of 2,500,000 nanoseconds gives 2 ms.
	 */
	public static long delayInMs(long start, long endtime){
		return (endtime-start)/1000000;
	}
}
