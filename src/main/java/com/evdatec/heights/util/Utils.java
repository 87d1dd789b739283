/*
 * Static helpers for an Android feed: ellipsoid distance and spherical bearing between two
 * coordinates, bitmap scaling and rotation, device naming, an email pattern check, turning a
 * server JSON record into a HeightsObj, and laying out a list item's photos. showHeightsPhoto
 * carries most of the flow: it hides every photo container on a recycled holder, takes the post's
 * or the reply's image fields depending on showType, then either fills a growable grid built from
 * insertPhoto cells or sizes one fixed one-, two- or three-photo layout from "WxH" media info. In
 * both cases traverseImageViews supplies the target ImageViews in depth-first order, the shared
 * UniversalImageLoader loads each image, and a tap opens Photo at that image's index.
 */
package com.evdatec.heights.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evdatec.heights.Photo;
import com.evdatec.heights.R;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.ui.HeightsViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utils 
{
	/**
	 * Single pass of Vincenty's inverse formula on the ellipsoid with the given radii, in metres:
	 * λ is the plain longitude difference and is not refined by iteration, and the result is
	 * b·A·(σ−Δσ).
	 */
	public static double distance(double P1_latitude, double P1_longitude, double P2_latitude, double P2_longitude)
   {
      // Coincident points return 0 before any trigonometry runs.
      if (P1_latitude == P2_latitude && P1_longitude == P2_longitude) {
          return 0;
      }
      // 地球长半轴
      double R = 6378137;
      // 地球短半轴
      double Rb = 6356752.31414091;
      // 地球扁率
      double temp = 0.0033528107; 
      // 1 − flattening, used to turn each geodetic latitude φ into the reduced latitude u =
      // atan((1−f)·tan φ).
      double r = 1-temp;
      double tpi = Math.PI;
      // φ1
      double g1 = (tpi*P1_latitude)/180;
      // φ2
      double g2 = (tpi*P2_latitude)/180;
      // λ
      double s = (tpi*P2_longitude)/180-(tpi*P1_longitude)/180;
      // u1
      double u1 = Math.atan(r*Math.tan(g1));
      // u2
      double u2 = Math.atan(r*Math.tan(g2));
      // sin(u1)
      double su1 = Math.sin(u1);
      // cos(u1)
      double cu1 = Math.cos(u1);
      // sin(u2)
      double su2 = Math.sin(u2);
      // cos(u2)
      double cu2 = Math.cos(u2);
      // sinλ
      double sl = Math.sin(s);
      // cosλ
      double cl = Math.cos(s);

      double f = (temp+temp*temp)/2;
      double h = (temp*temp)/2;
      double e = (temp*temp)/8;
      double n = (temp*temp)/16;
      // c is sin²σ and b is cos σ, both taken from the reduced latitudes and λ by spherical
      // trigonometry.
      double c = sl*cu2*cu2*sl+(cu1*su2-su1*cu2*cl)*(cu1*su2-su1*cu2*cl);
      double b = su1*su2+cu1*cu2*cl;
      double d = Math.sqrt(c)/b;

      // ΔФ, the angle σ; atan2 keeps it past a quarter of the globe, where b (cos σ) is negative
      double j = Math.atan2(Math.sqrt(c), b);
      double o;

      // o is sin α; a zero sin σ would divide by zero here, so that case is pinned to 0.
      if(c==0)
          o=0;
      else
          o = (cu1*cu2*sl)/Math.sqrt(c);
      double po;

      // po is cos 2σm = cos σ − 2·sin u1·sin u2 / cos²α; it is set to 0 when cos²α is exactly 0,
      // where this quotient would be undefined.
      if((Math.cos(Math.asin(o))*Math.cos(Math.asin(o)))==0)
          po=0;
      else
          po = b-2*su1*su2/(Math.cos(Math.asin(o))*Math.cos(Math.asin(o)));

      // cos^2(α)
      double cu = Math.cos(Math.asin(o))*Math.cos(Math.asin(o));
      // a is u² = cos²α·(R² − Rb²)/Rb²; aa1 and ab1 are the A and B series built from it.
      double a = cu*((R*R)-(Rb*Rb))/(Rb*Rb);
      double aa1 = 1+(a/16384)*(4096+(-768+(320-175*a)*a)*a);
      double ab1 = (a/1024)*(256+(-128+(74-47*a)*a)*a);
      // Δσ, the correction subtracted from σ before scaling by the short axis.
      double axr = ab1*Math.sqrt(c)*(po+(ab1*(b*(2*po*po-1)-(ab1/6)*po*(4*c-3)*(4*po*po-3)))/4);
      double apm = temp/16*Math.cos(Math.asin(o))*Math.cos(Math.asin(o))*(4+(4-3*Math.cos(Math.asin(o))*Math.cos(Math.asin(o)))*temp);
      double asz = s+(1-apm)*temp*o*(Math.acos(b)+Math.sin(Math.acos(b))*apm*(apm*b*(2*po*po-1)+po));

      // Example (0,0) to (0,1): σ = λ ≈ 0.017453, cos²α ≈ 0, so A ≈ 1 and Δσ ≈ 0, giving about
      // 6356752 × 0.017453 ≈ 110,946 m.
      double elp = Rb*aa1*(j-axr);

      return elp;
   }
	
	/**
	 * Initial bearing from P1 to P2 in whole degrees, from the spherical law of cosines: first the
	 * angular distance, then the angle at P1 from it.
	 */
	public short bearingP1toP2(double P1_latitude, double P1_longitude, double P2_latitude, double P2_longitude) {
	    // 当前经纬线为B1 L1
		double Cur_Lat_radian = P1_latitude * (3.141592 / 180);
		double Cur_Lon_radian = P1_longitude * (3.141592 / 180);
		
		
		double Dest_Lat_radian = P2_latitude * (3.141592 / 180);
		double Dest_Lon_radian = P2_longitude * (3.141592 / 180);   

	    double radian_distance = 0;
	    radian_distance = Math.acos(Math.sin(Cur_Lat_radian) * Math.sin(Dest_Lat_radian) + Math.cos(Cur_Lat_radian) * Math.cos(Dest_Lat_radian) * Math.cos(Cur_Lon_radian - Dest_Lon_radian));

	    //利用反余弦定理计算   
	    double radian_bearing = Math.acos((Math.sin(Dest_Lat_radian) - Math.sin(Cur_Lat_radian) * Math.cos(radian_distance)) / (Math.cos(Cur_Lat_radian) * Math.sin(radian_distance)));
	    
	    // acos的结果是弧度制，转换成角度，弧度制的范围是0～3.14
	    double true_bearing = 0;   
	    // acos only yields 0–180°, so a target with negative sin of the longitude difference (to
	    // the west) is mirrored to 360 − θ; example (0,0) to (0,−1) gives acos(0) = 90°, mirrored
	    // to 270.
	    if (Math.sin(Dest_Lon_radian - Cur_Lon_radian) < 0) {     
	        true_bearing = radian_bearing * (180 / 3.141592);     
	        true_bearing = 360 - true_bearing;
	    } else {     
	        true_bearing = radian_bearing * (180 / 3.141592);
	    } 
	    // The cast truncates toward zero, so 89.9° comes back as 89.
	    return (short)true_bearing;     
	}
	
	/**
	 * Same as the three-argument form with no rotation.
	 */
	public static Bitmap resizeImageView(Bitmap srcBitmap, int newWidth){
		return resizeImageView(srcBitmap, newWidth, 0);
	}
	
	/**
	 * Only shrinks: a uniform scale newWidth/orgWidth is used only when the source is wider, which
	 * keeps the aspect ratio, e.g. 1000×600 with newWidth 500 becomes 500×300.
	 */
	public static Bitmap resizeImageView(Bitmap srcBitmap, int newWidth, float rotation){
		int orgWidth = srcBitmap.getWidth();
		int orgHeight = srcBitmap.getHeight();
		
		Matrix matrix = null;
		if(orgWidth > newWidth){
	    	//计算缩放比例  
	     	float scaleWidth = ((float)newWidth) / orgWidth;
						   
			//构造缩小矩阵  
			matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleWidth); 
		}

		if(rotation != 0){
			if(matrix == null){
				matrix = new Matrix();
			}
			// preRotate makes the rotation happen before the scale; since the scale is uniform,
			// the output size is the same either way.
			matrix.preRotate(rotation);
		}
		
		Bitmap resizedBitmap = null;
		// With neither scaling nor rotation the caller gets back the very same Bitmap object, not
		// a copy, so recycling one recycles both.
		if(matrix == null){ //图片本身小于指定尺寸,无需缩放和旋转
			resizedBitmap = srcBitmap;
		} else{	
			//缩放、旋转图片  
			resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, orgWidth, orgHeight, matrix, true);
		}
		return resizedBitmap;
	}
	
	
    /** Returns the consumer friendly device name */
    public static String getDeviceName() {
      // The model string often already starts with the manufacturer, so it is then used alone; the
      // prefix test is case-sensitive.
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      if (model.startsWith(manufacturer)) {
        return capitalize(model);
      } else {
        return capitalize(manufacturer) + " " + model;
      }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty input yields
     * "".
     */
    private static String capitalize(String s) {
      if (s == null || s.length() == 0) {
        return "";
      }
      char first = s.charAt(0);
      if (Character.isUpperCase(first)) {
        return s;
      } else {
        return Character.toUpperCase(first) + s.substring(1);
      }
    }
    
    
    //验证email地址是否合法
    public static boolean validateEmail(String str) {
        String EMAIL_REGEX="^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
		return str.matches(EMAIL_REGEX);
	}
    
    
    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha; the purgeable
     * and shareable flags are ignored on newer Android releases.
     */
    public static Bitmap readBitMap(Context context, int resId){  
    	BitmapFactory.Options opt = new BitmapFactory.Options();  
    	opt.inPreferredConfig = Bitmap.Config.RGB_565;   
    	opt.inPurgeable = true;  
    	opt.inInputShareable = true;  
    	return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, opt);
    }	
    
    //向postlist中插入图片，表示正在加载图片，并不是实际图片
   public static LinearLayout insertPhoto(Context context, int size){
		// Builds one placeholder cell, a size×size layout whose first child is an ImageView;
		// showHeightsPhoto relies on exactly that shape when it reads child 0 of each grid cell.
		LinearLayout tempLayout = new LinearLayout(context);

		LinearLayout.LayoutParams layoutParams = new
							LinearLayout.LayoutParams(size, size);
		tempLayout.setLayoutParams(layoutParams);
		tempLayout.setGravity(Gravity.CENTER);

		//presetImageView 比外层布局小3像素，给imageview的边框留空间
		ImageView presetImageView = new ImageView(context);
		layoutParams = new LinearLayout.LayoutParams(size - 3, size - 3);
		presetImageView.setLayoutParams(layoutParams);
		presetImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tempLayout.addView(presetImageView);
		
		return tempLayout;
   }
    
   
   /**
    * Returns the default country code, a dot, and the first two dot-separated parts of
    * NetInfo.getIPAddress(), e.g. "US.10.0"; any exception leaves that part empty, giving "US.".
    */
   public static String getFakeName(Context context){
	   String ip = ""; 
	   try {  
         NetInfo netInfo = new NetInfo(context);
	  
         String[] ipArr = netInfo.getIPAddress().split("\\.");
         ip = ipArr[0] + "." + ipArr[1];
	   }catch (Exception ex) {}
	   String locale = Locale.getDefault().getCountry();
	   
	   return locale + "." + ip;
   }
   
   /**
    * Truncates to at most len characters; null passes through, and a negative len makes substring
    * throw.
    */
   public static String verifyString(String str, int len){
	   if(str == null){
		   return null;
	   }
	   
	   if(str.length() > len)
		   return str.substring(0, len);
	   else
		   return str;
   }
   
   
   /**
    * Uses SHOW_NORMAL, so the reply fields of the result stay unset.
    */
   public static HeightsObj packHeightsObj(JSONObject object){
	   return packHeightsObj(object, Constants.SHOW_NORMAL);
   }
   /**
    * Missing keys fall back to the opt* defaults: "" for strings, 0 for numbers, NaN for
    * optDouble. The isNull guards keep absent or JSON-null values from being stored at all.
    */
   public static HeightsObj packHeightsObj(JSONObject content, int showType){
	   	HeightsObj  obj = new HeightsObj();
		obj.setTitle(content.optString("title"));
		obj.setContent(content.optString("content"));
		obj.setId(content.optLong("_id"));
		obj.setRownum(content.optLong("rownum"));
		obj.setOwnerid(content.optString("ownerid"));
		obj.setOwnername(content.optString("ownername"));
		obj.setLongitude(content.optDouble("longitude"));
		obj.setLatitude(content.optDouble("latitude"));
		obj.setOs(content.optString("os"));                   //系统类型
		obj.setCreatetime(content.optString("createtime"));  //数据上传到服务器时的时间
		if(!content.isNull("images"))
			obj.setImages(content.optString("images"));
		if(!content.isNull("country"))
			obj.setCountry(content.optString("country"));
		obj.setLikes(content.optInt("likes"));
		obj.setHeights(content.optInt("heights"));
		if (!content.isNull("vedio")) {
			obj.setVedio(content.optString("vedio"));
		}
		obj.setLikechk(content.optInt("likechk")); 
		obj.setGift(content.optInt("gift"));
		obj.setFloor(content.optInt("floor"));  //楼层
		if(!content.isNull("mediainfo")){
			obj.setMediainfo(content.optString("mediainfo"));
		}
		
		// The r_-prefixed reply fields are read only in latest-reply mode.
		if(showType == Constants.SHOW_LATEST_REPLY){  //reply  有reply信息
			obj.setReplyContent(content.optString("r_content"));
			obj.setReplyOwnerid(content.optString("r_ownerid"));
			obj.setReplyOwnername(content.optString("r_ownername"));

			if(!content.isNull("r_country"))
				obj.setReplyCountry(content.optString("r_country"));

			obj.setReplyCreatetime(content.optString("r_createtime"));  //数据上传到服务器时的时间

			if(!content.isNull("r_images")){
				obj.setReplyImages(content.optString("r_images"));
			}
			
			if(!content.isNull("r_mediainfo")){
				obj.setReplyMediainfo(content.optString("r_mediainfo"));
			}
		}  //end of reply
	  return obj;
   }
   
   /**
    * Depth-first walk that appends ImageViews in child order and does not descend into them; this
    * order decides which image index each view receives.
    */
   private static void traverseImageViews(ViewGroup v, List<ImageView> list) {
	    for (int i = 0; i < v.getChildCount(); i++){
	        View child = v.getChildAt(i);
	        if(child instanceof ImageView){
	        	 list.add((ImageView) child);
	        } else if(child instanceof ViewGroup){
	            traverseImageViews((ViewGroup) child, list);
	        }
	    }
	} 
   
   public static void showHeightsPhoto(final Context context, final HeightsObj heightsObj, final HeightsViewHolder holder, final int widthPixels, final int heightPixels, int position) {
	   showHeightsPhoto(context, heightsObj, holder, widthPixels,   heightPixels,  position, Constants.SHOW_NORMAL);
   }
   /**
    * Every container is hidden first because list holders are reused, and a previous item's photos
    * would otherwise stay visible.
    */
   public static void showHeightsPhoto(final Context context, final HeightsObj heightsObj, final HeightsViewHolder holder, final int widthPixels, final int heightPixels, int position, int showType) {
	   holder.listitem_post_photo_count_text_container.setVisibility(View.GONE);
	   holder.photo_layout1.setVisibility(View.GONE);
	   holder.photo_layout2h.setVisibility(View.GONE);
	   holder.photo_layout2v.setVisibility(View.GONE);
	   holder.photo_layout3h.setVisibility(View.GONE);
	   holder.photo_layout3v.setVisibility(View.GONE);
	   holder.photo_layout_defalut.setVisibility(View.GONE);
	    
	    int imgCnt = heightsObj.getImgCnt();
		String images = heightsObj.getImages();
		String mediaInfo = heightsObj.getMediainfo();	
		String ownerName = heightsObj.getOwnername();	

		// In reply mode the reply's count, images, media info and owner replace the post's own.
		if(showType == Constants.SHOW_LATEST_REPLY){ //reply
			imgCnt = heightsObj.getReplyImgCnt();
			images = heightsObj.getReplyImages();
			mediaInfo = heightsObj.getReplyMediainfo();	
			ownerName = heightsObj.getReplyOwnername();
		}
		
		// With no images, all containers stay GONE.
		if(imgCnt <= 0){ //数量大于0才显示，否则仍为GONE
			return;
		}
		((ViewGroup)holder.photo_layout1.getParent()).setTag(Integer.valueOf(position));

		// Shrinks the usable area for fixed layouts: 95% of the screen on widths of 800 px or
		// more, otherwise 93%.
		float rate = (widthPixels >= 800 ? 0.95f : 0.93f );
		// Width of one grid cell when QUANTITY_PHOTO_VISIBLE cells share the screen width.
		int cx = widthPixels / Constants.QUANTITY_PHOTO_VISIBLE;
		String[] imgs = images.split(",");
		
		// More than three images, or no media info to size from, uses the growable grid; otherwise
		// a fixed layout is sized from the images' dimensions.
		if(imgCnt > 3 || mediaInfo == null){
			List<ImageView> list = new ArrayList<ImageView>();

			// The grid is the first child of photo_layout_defalut; because each cell holds one
			// ImageView, the ImageView count equals the number of cells reused from earlier binds.
			traverseImageViews((LinearLayout) holder.photo_layout_defalut.getChildAt(0), list);
			int t = list.size();
			
			// Cells are only ever added, never removed: with 4 existing cells, 6 images add 2,
			// while 2 images hide cells 2 and 3.
			if(imgs.length > t){ //imgs 后面比t多出来的m幅图要增加到布局中
				for(int m=t; m<imgs.length; m++){
					((LinearLayout) holder.photo_layout_defalut.getChildAt(0)).addView(insertPhoto(context, cx));
				}
			}
			else {  //imgs后面比t少的m幅图要在布局中隐藏
				for(int m=imgs.length; m<t; m++){
					View view = ((LinearLayout) holder.photo_layout_defalut.getChildAt(0)).getChildAt(m);
					view.setVisibility(View.GONE);
				}
			} //end of imgs.length>t?

			for(int j=0; j<imgs.length; j++){
				// replaceAll reads ".jpg" as a regex, with '.' matching any character. The first
				// 11 characters stay unencoded and the rest is form-encoded, e.g. "abcdefghij/my
				// pic.jpg" becomes "abcdefghij/my+pic_256.jpg"; names under 11 characters make
				// substring throw.
				String loc1 = imgs[j].replaceAll(".jpg", "_256.jpg");
				String loc_1 = loc1.substring(0, 11);
				String loc_2 = URLEncoder.encode(loc1.substring(11));
				String RemoteUrl = Constants.SYS_URL + "/upload/heights/" + loc_1 + loc_2 ;

				View pView = ((LinearLayout) holder.photo_layout_defalut.getChildAt(0)).getChildAt(j);
				pView.setVisibility(View.VISIBLE);
				LinearLayout v = (LinearLayout)pView;
				ImageView imgView = (ImageView) v.getChildAt(0);
				imgView.setTag(j);
				UniversalImageLoader.imageLoader.displayImage(RemoteUrl, imgView, UniversalImageLoader.getOptions(), new SimpleImageLoadingListener() {
				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				        view.setAnimation(anim);
				        anim.start();
				    }
				});
                
                // Final copies let the anonymous listener capture the current owner and image
                // list.
                final String owner = ownerName;
                final String pics = images;
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View imageView) {
						Intent intent = new Intent();
					    intent.putExtra("surf", true);
					    intent.putExtra("owner", owner);
                        // The full list goes to Photo, and the tag set above gives the index it
                        // starts from.
                        String[] imgs = pics.split(",");
					    intent.putExtra("photos", imgs);
					    intent.putExtra("position", (Integer) imageView.getTag());
					    intent.setClass(context, Photo.class);
			    	    context.startActivity(intent);
					}
				});
				
			} //end of loop for(j<imgs.length)

			//add image count in photo
			if(imgCnt >= Constants.QUANTITY_PHOTO_VISIBLE) {
				// The count badge appears only when there are at least as many images as fit
				// across the screen.
				holder.listitem_post_photo_count_text_container.setVisibility(View.VISIBLE);
				holder.post_photo_count_text.setText(String.format(context.getString(R.string.post_photo_count_text), imgCnt));
			}
			holder.photo_layout_defalut.setVisibility(View.VISIBLE);
	    }  //end of (imgCnt > 3 ...)
		else {  //imgCnt<=3   and mediaInfo not null
	    	// Media info is a comma list of "WxH" entries, matched by index to the image names.
	    	String[] mediaInfoIndi = mediaInfo.split(",");
			ViewGroup vLayout = null;
			int w = 0, h = 0;
			int pWidth = (int)(widthPixels*rate), pHeight =(int)(heightPixels*rate);

	    	switch(imgCnt){
	    	case 1: {
	    		vLayout = holder.photo_layout1;
		    	String[] info0 = mediaInfoIndi[0].split("x");
		    	try{
		    	    w = Integer.parseInt(info0[0]); 
		    	    h = Integer.parseInt(info0[1]);
		    	} catch(Exception e){
		    		w = 0;
		    	}
		    	
		    	// Fits a single image into pWidth×pHeight while keeping its ratio: with pWidth
		    	// 669, 2000×1000 becomes 669×334. A parse failure leaves w at 0, so the layout
		    	// stays hidden below.
		    	if(w>pWidth){
		    		h = (h * pWidth) / w;
		    		w = pWidth;
		    	}
		    	if(h>pHeight){
		    		w = (w * pHeight) / h;
		    		h = pHeight;
		    	}
		        break;
		    }
		case 2: {
	    	String[] info0 = mediaInfoIndi[0].split("x");
	    	String[] info1 = mediaInfoIndi[1].split("x");
            int w0, w1, h0, h1;
	    	try{
	    	    w0 = Integer.parseInt(info0[0]); h0= Integer.parseInt(info0[1]);
	    	    w1 = Integer.parseInt(info1[0]); h1= Integer.parseInt(info1[1]);
	    	} catch(Exception e){
	    		w0 = h0 = w1 = h1 = 0;
	    	}
			// Two landscape images stack in photo_layout2v; the width is the smallest of pWidth,
			// w0 and w1, and the height the smallest of pWidth, h0 and h1.
			if(w0>h0 && w1 > h1){    //横横
				vLayout = holder.photo_layout2v;   //选“纵向”
				w = pWidth>w0 ? w0 : pWidth;	    //两者取小，小于Width
				w = w>w1 ? w1 : w;	
				h = pWidth>h0 ? h0 : pWidth;  //两者取小
				h = h>h1 ? h1 : h;
			} else if(w0<h0 && w1 < h1){  //纵纵
				vLayout = holder.photo_layout2h; //选“横向”
			
				w = pWidth>(w0+w1) ? (w0+w1) : pWidth;  //w0和w1尺寸之和大于屏幕宽度时，以屏幕宽度为准显示
				w = w>pWidth ? pWidth: w;
			
				h = pHeight>h0/2 ? h0/2 : pHeight;  //两者取小
				h = h>h1/2 ? h1/2 : h;
			} else {  //其他情况按横向布局显示
				vLayout = holder.photo_layout2h; //选“横向”
			    w = pWidth;
			    h = w/2;
			}
			break;
		}
		case 3:{
	    	String[] info0 = mediaInfoIndi[0].split("x");
	    	String[] info1 = mediaInfoIndi[1].split("x");
	    	String[] info2 = mediaInfoIndi[2].split("x");
            int w0, w1, w2, h0, h1, h2;
	    	try{
	    	    w0 = Integer.parseInt(info0[0]); h0= Integer.parseInt(info0[1]);
	    	    w1 = Integer.parseInt(info1[0]); h1= Integer.parseInt(info1[1]);
	    	    w2 = Integer.parseInt(info2[0]); h2= Integer.parseInt(info2[1]);
	    	} catch(Exception e){
	    		w0 = h0 = w1 = h1 = w2 = h2 = 0;
	    	}
	    	// A landscape first image uses photo_layout3v, capped at pWidth×pHeight.
	    	if(w0>h0){ //1st is horizontal
	    		vLayout = holder.photo_layout3v; //选“纵向”
				w = pWidth>w0 ? w0 : pWidth;	    //两者取小，小于Width
			
				h = pHeight>h0 ? h0 : pHeight;  //两者取小
	    	} else { //1st is vertical
	    		// A portrait first image takes one column, the other two share the wider column,
	    		// and each column is capped at half of pWidth. Example with pWidth 669 and sizes
	    		// 600×900, 800×600, 400×300: both columns are 334, so w = 668 and h = (int)(900 ×
	    		// 334/600) = 501.
	    		vLayout = holder.photo_layout3h; //选“横向”
	    	    int tw0 = w0 > pWidth/2 ? pWidth/2 : w0; //限制两列，把第一个图放到宽度小的一列中
	    	    w1 = w1 > pWidth/2 ? pWidth/2 : w1; //如果横向图片也大于1/2，也缩小为1/2
	    	    w2 = w2 > pWidth/2 ? pWidth/2 : w2;
	    	    
                w1 = w1>w2 ? w1 : w2;  //下面第 2,3张图在大的一列
                w = tw0 + w1;
                w = w>pWidth ? pWidth: w;
			
				h = (int)( h0 * ( (w/2.0f)/w0 ) );
			}
		    break;
		}
	    	} //end of switch(imgCnt)...
	    	
			// Nothing is shown unless a layout was chosen and both sides are positive; if either
			// side exceeds 256 px, the _512 variant is requested instead of _256.
			if(vLayout != null && w >0 && h >0){
				String resolution = "_256.jpg";
				if(w > 256 || h > 256){  //w, h中有一个大于256时用512的图
					resolution = "_512.jpg";
				}
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(w, h);
				lParams.setMargins(2, 4, 2, 2);
    
		        lParams.gravity = Gravity.CENTER;
				vLayout.setLayoutParams(lParams);
                List<ImageView> views =new ArrayList< ImageView > (); 
				traverseImageViews(vLayout, views);

				// Iterates over the ImageViews found in the layout and indexes imgs with the same
				// j, so the layout must hold no more ImageViews than imgs has entries.
				for(int j=0;j<views.size();j++){ //list.size()可获取图片数量，即imgCnt
					String image = imgs[j];

					String loc1 = image.replaceAll(".jpg", resolution);
					String loc_1 = loc1.substring(0, 11);
					String loc_2 = URLEncoder.encode(loc1.substring(11));
					String RemoteUrl = Constants.SYS_URL + "/upload/heights/" + loc_1 + loc_2 ;
					
					views.get(j).setTag(j);

					UniversalImageLoader.imageLoader.displayImage(RemoteUrl, views.get(j), UniversalImageLoader.getOptions(), new SimpleImageLoadingListener() {
					    @Override
					    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					        view.setAnimation(anim);
					        anim.start();
					    }
					});

                    final String owner = ownerName;
                    final String pics = images;
					views.get(j).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View imageView) {
							 Intent intent = new Intent();
							 intent.putExtra("surf", true);
							 intent.putExtra("owner", owner);
                             String[] imgs = pics.split(",");
							 intent.putExtra("photos", imgs);
							 intent.putExtra("position", (Integer)imageView.getTag());
							 intent.setClass(context, Photo.class);
					    	 context.startActivity(intent);
						}
					});
				}  //end for(int j=0;j<views.size();j++){

				vLayout.setVisibility(View.VISIBLE);
			}
	    	
	    } //end of else
	}
        
}
