/*
 * Keeps a private cache of PNG badge images named by their SHA-256 hash and falls back to bundled
 * assets when no cached copy exists. prepare checks a catalog's image descriptors, pins the images
 * named by that catalog and by the stored badge list, and confirms that each image already on hand
 * matches its hash and size. It then downloads, verifies and atomically writes any image that is
 * missing or invalid, pruning old files first to stay under the cache cap. open reads from the
 * cache directory first and from assets otherwise.
 */
package ro.quatanor.drept;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BadgeStore {
  private static final long MAX_CATALOG=256L*1024*1024;
  private static final long MAX_IMAGE=8L*1024*1024;
  private static final long MAX_CACHE=512L*1024*1024;
  private final Context context;
  private final File directory;

  BadgeStore(Context context){this.context=context;directory=new File(context.getFilesDir(),"badge-images");}

  /**
   * The prefix "badge-media/" is 12 characters long, so substring(12) yields the cache file name
   * and substring(12,76) yields the hash.
   */
  static boolean allowed(String path){return path!=null&&path.matches("badge-media/[a-f0-9]{64}\\.png");}

  InputStream open(String path)throws IOException{
    if(!allowed(path))throw new IOException("Invalid badge path");
    // A cached file shadows the asset with the same path.
    File cached=new File(directory,path.substring(12));
    return cached.isFile()?new FileInputStream(cached):context.getAssets().open(path);
  }

  /**
   * Masking with 255 prints each byte as two lowercase hex digits, so the result is 64 characters
   * and matches the pattern in allowed.
   */
  private static String digest(byte[] data)throws Exception{byte[] digest=MessageDigest.getInstance("SHA-256").digest(data);StringBuilder value=new StringBuilder();for(byte item:digest)value.append(String.format(Locale.ROOT,"%02x",item&255));return value.toString();}
  // Reads the whole stream, closing it afterwards
  private static byte[] read(InputStream input,long limit)throws IOException{try(InputStream source=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[16384];for(int read;(read=source.read(buffer))!=-1;){if(output.size()+read>limit)throw new IOException("Image too large");output.write(buffer,0,read);}return output.toByteArray();}}

  private static void verify(byte[] data,String path,long size)throws Exception{
    // Both the expected length and the expected hash come from the catalog, so a stale or
    // truncated copy fails here.
    if(data.length!=size||!digest(data).equals(path.substring(12,76)))throw new IOException("Image checksum mismatch");
    byte[] signature={(byte)137,80,78,71,13,10,26,10};if(data.length<8)throw new IOException("Invalid PNG");for(int index=0;index<8;index++)if(data[index]!=signature[index])throw new IOException("Invalid PNG");
    // Only the bounds are decoded, and no pixels are allocated; unreadable data leaves the
    // dimensions negative and fails the next check.
    BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);
    if(options.outWidth<1||options.outHeight<1||options.outWidth>4096||options.outHeight>4096)throw new IOException("Invalid dimensions");
  }

  // Deletes the oldest unreferenced images until the additional bytes fit in the cache
  private void prune(Set<String> required,long additional)throws IOException{
    // Every file counts toward the cache size, including leftover .part files, and files are
    // sorted oldest first so the oldest go first.
    File[] files=directory.listFiles();if(files==null)return;long used=0;for(File file:files)used+=file.length();Arrays.sort(files,Comparator.comparingLong(File::lastModified));
    // Size is subtracted only when a delete succeeds; for example, with 510 MiB used and 4 MiB
    // needed, files are removed until the total is at most 512 MiB.
    for(File file:files){if(used+additional<=MAX_CACHE)break;if(required.contains(file.getName())||!file.getName().matches("[a-f0-9]{64}\\.png"))continue;long size=file.length();if(file.delete())used-=size;}
    // Pinned files alone can keep the cache over its cap, and then prepare stops.
    if(used+additional>MAX_CACHE)throw new IOException("Badge cache full");
  }

  synchronized void prepare(JSONObject catalog)throws Exception{
    if(catalog.getInt("schemaVersion")!=1||catalog.getInt("revision")<1)throw new IOException("Invalid catalog");
    JSONArray badges=catalog.getJSONArray("badges");if(badges.length()>200)throw new IOException("Too many badges");
    Set<String> required=new HashSet<>();long total=0;
    // Every descriptor is checked before anything is fetched; 200 images of 8 MiB each would reach
    // 1600 MiB, so the 256 MiB catalog cap is the limit that applies.
    for(int index=0;index<badges.length();index++){JSONObject badge=badges.getJSONObject(index);String image=badge.getString("image");long size=badge.getLong("imageBytes");if(!allowed(image)||size<8||size>MAX_IMAGE)throw new IOException("Invalid image descriptor");total+=size;required.add(image.substring(12));}
    if(total>MAX_CATALOG)throw new IOException("Catalog too large");
    // Malformed stored JSON is ignored, and then only the new catalog's images stay pinned.
    try{JSONArray stored=new JSONObject(context.getSharedPreferences("drept",Context.MODE_PRIVATE).getString("drept.badges.v1","{}")).getJSONArray("badges");for(int index=0;index<stored.length();index++){String image=stored.getJSONObject(index).optString("image");if(allowed(image))required.add(image.substring(12));}}catch(JSONException ignored){}
    if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("No badge storage");
    for(int index=0;index<badges.length();index++){
      JSONObject badge=badges.getJSONObject(index);String image=badge.getString("image");long size=badge.getLong("imageBytes");File destination=new File(directory,image.substring(12));
      // Any failure, whether in open, read or verify, falls through to a download.
      try{verify(read(open(image),MAX_IMAGE),image,size);continue;}catch(Exception ignored){}
      // Missing or invalid locally: download, verify and store atomically
      prune(required,size);
      HttpsURLConnection connection=(HttpsURLConnection)new URL("https://badges.example/demo/"+image).openConnection();byte[] data;
      // A length of -1 passes the header check, so the read limit still bounds the body.
      try{connection.setConnectTimeout(8000);connection.setReadTimeout(15000);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);if(connection.getResponseCode()!=200||connection.getContentLengthLong()>MAX_IMAGE)throw new IOException("Image unavailable");data=read(connection.getInputStream(),MAX_IMAGE);verify(data,image,size);}finally{connection.disconnect();}
      // The temporary file is created in the cache directory, so the move below stays on the same
      // filesystem.
      File temporary=File.createTempFile("badge-",".part",directory);
      // The data is synced before the move; the finally block removes the temporary file if the
      // move failed.
      try{try(FileOutputStream output=new FileOutputStream(temporary)){output.write(data);output.getFD().sync();}Files.move(temporary.toPath(),destination.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}finally{temporary.delete();}
    }
  }
}
