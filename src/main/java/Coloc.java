/*
 * Builds a plot of mean FRET value against donor and acceptor intensity from 8-bit images, and
 * lets a rectangle drawn on that plot pick out the image pixels whose intensity pair falls inside
 * it. calcul runs the steps in order. fret fills a 256x256 image with the mean value for each
 * (donor, acceptor) pair after median filtering, saturation masking and background subtraction,
 * and stores the two background levels in the shared mini array. correlate shows the plot, runs a
 * lookup-table macro and makes a default rectangle. comparaison maps the rectangle back to raw
 * intensities and copies the matching pixels from im_corr_mu into imgray, and each mouse release
 * on the plot canvas runs it again; fret_contol separately subtracts weighted donor and acceptor
 * signals from a third image to make up to three corrected images.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

class Coloc extends Fret_Analyzer {
    double r=1;
    boolean ratio=false; 
    boolean useThirdImage =false;
    boolean pearson = true;
    boolean fret_test = true;
    double lesx[], lesy[],ss[];
    float xsample[], ysample[];
    float values[];
    float corr;
    int npixels;
     double aa=0.0;
     double bb=0.0;
     int index,counter;
     int image1Index;
     int image2Index;     
     int image3Index;     
     int image4Index;
     boolean min_max=false;
     /**
      * Background levels found by fret, index 0 for the donor image and index 1 for the acceptor
      * image. calcul passes this array to fret, which fills it, and comparaison reads it later to
      * shift the plot selection back to raw intensities, so fret must run before the first
      * comparaison.
      */
     int mini[] =new int[2];
     
     
     /**
      * Donor and acceptor images that comparaison reads pixel by pixel; their raw values, not the
      * background-subtracted ones, are tested against the selection.
      */
     ImagePlus image1;
     ImagePlus image2;     
     ImagePlus image4;
     /**
      * Plot image whose rectangular ROI defines the selection; while it is null, isSelection
      * returns false and comparaison does nothing.
      */
     ImagePlus im_fret;
     /**
      * imResu's pixel count bounds the output loop in comparaison, and its processor must hold an
      * int array, as an RGB image does.
      */
     ImagePlus imResu;
     /**
      * imgray receives the result of comparaison, and im_corr_mu supplies the byte values it
      * copies.
      */
     ImagePlus imgray,im_corr_mu,im_corr_min,im_corr_max;
     
     ImageProcessor  ip;
     ImageCanvas canvas;


/**
 * Leaves every image field null, so comparaison returns at once because no plot selection can
 * exist.
 */
Coloc()
{
  
}

/**
 * Keeps references to the images the interactive path uses; imageC goes into image4, and later
 * pixel writes land in the caller's images themselves.
 */
Coloc(ImagePlus imageA,ImagePlus imageB ,ImagePlus imageC,ImagePlus im_fret,ImagePlus imResu,ImagePlus imgray,ImagePlus im_corr_mu,ImagePlus im_corr_min,ImagePlus im_corr_max, boolean min_max)
{
    this.image1=imageA;
    this.image2=imageB;
    this.image4=imageC;
	this.im_fret=im_fret;
    this.imResu=imResu;
    this.imgray=imgray;
    this.im_corr_mu=im_corr_mu;
    this.im_corr_min=im_corr_min;
    this.im_corr_max=im_corr_max;
    this.min_max=min_max;
}


/**
 * The order matters: fret fills imp4 and mini, and correlate shows imp4 so that it has a window;
 * only then can the canvas be fetched and the listener attached. imp6 is the image whose values
 * fret averages into the plot, and seuil reaches fret as autol.
 */
void calcul(ImagePlus imp1, ImagePlus imp2 ,ImagePlus imp3, ImagePlus imp4, ImagePlus imp5, ImagePlus imp6, ImagePlus imp7, ImagePlus imp8, boolean seuil)
{
        // Starts at 0 so the first comparaison also runs the lut1 macro.
        int itest=0;  
        fret( imp1,  imp2 , imp3, imp4, imp6, imp7, imp8,  seuil, mini);
        correlate(imp1, imp2 , imp4, imp6);
		ip=imp4.getProcessor();
        // releasing the mouse on the FRET plot recomputes the comparison
        canvas =  imp4.getWindow().getCanvas(); 
		// Compiles because this object is a MouseListener through its parent; each call of calcul
		// registers it again, and AWT keeps duplicate registrations.
		canvas.addMouseListener(this);
		comparaison(itest);
}

/**
 * Turns the rectangle on the plot into a donor range and an acceptor range, then writes into
 * imgray the im_corr_mu value of every pixel whose raw pair lies in both ranges, and zero
 * elsewhere. itest is 0 on the call from calcul and 1 from mouseReleased.
 */
void comparaison(int itest)
{ 
  // Here ip is the flat pixel index, which hides the processor field of the same name.
  int ip=0;
  int i,j;
  // Only a rectangular selection on im_fret is accepted; any other ROI type leaves imgray
  // unchanged.
  if (!isSelection()) return; 
  ImageProcessor processor1=image1.getProcessor();
  ImageProcessor processor2=image2.getProcessor();
  ImageProcessor processor12=imResu.getProcessor();
  ImageProcessor processor3=im_corr_mu.getProcessor();
  ImageProcessor processor5=imgray.getProcessor();
  int w=image1.getWidth();
  int h=image1.getHeight();
  Rectangle rect;
  rect=im_fret.getRoi().getBounds();
  
  
 // Position: shift the selection back by the background minima found in fret()
  rect.x+=mini[0];
  rect.y-=mini[1];
  // Example: a donor background of 12 and a rectangle at x 30 with width 20 give raw donor values
  // 42 to 61. These clamps keep the corner inside 0..255, but width and height are not clamped.
  if(rect.x > 255)rect.x=255;
  if(rect.y < 0 )rect.y=0;  
  // the plot has its y axis pointing up, so the selection is flipped
  int xmin=rect.x;
  // Example: rect.y 100 and height 50 cover plot rows 100..149, which are acceptor values
  // 106..155; with an acceptor background of 10, rect.y first becomes 90, giving 116..165.
  int ymin=256-rect.y-rect.height;
  int xmax=(rect.x+rect.width)-1;
  int ymax=255-rect.y;
  counter=0;
  // The length of this int array sets the output loop below, so every image used here must share
  // its pixel count.
  int pixels[] = (int[])processor12.getPixels();

  lesx = new double[image1.getWidth()* image1.getHeight()];
  lesy = new double[image1.getWidth()* image1.getHeight()];
  
  int pixels2[]=new int[pixels.length];  
  for(index=0; index<pixels.length; index++){pixels2[index]=pixels[index];};
 
 double pixels_max[]=new double[pixels.length];
  
  // This is imgray's own pixel array, so writing into pixels5 changes that image directly.
  byte pixels5[] = (byte[])processor5.getPixels();
  double pixels5_gray[]=new double[pixels.length];
  for(index=0;index<pixels5.length; index++){pixels5_gray[index]=0xff&pixels5[index];};
  
  byte pixels3[] = (byte[])processor3.getPixels();
  
  double pixels3_corr[]=new double[pixels3.length];
  for(index=0;index<pixels3.length; index++){pixels3_corr[index]=0xff&pixels3[index];};
  // keep only the pixels whose intensity pair lies inside the selection
  for(i=0;i<h; i++)
   {
   for(j=0;j<w; j++)
	{
	 ip=i*w+j;
	 // Raw, unfiltered values are compared here, which is why the bounds were shifted by the
	 // background levels first.
	 int x=(int) processor1.getPixelValue(j,i);
	 int y=(int) processor2.getPixelValue(j,i);
	 boolean test=false;
     // A pixel passes only when both tests hold; a failed acceptor test resets test to false even
     // after the donor test passed.
     if(x>=xmin &&x <=xmax)test=true;
	 if(y>=ymin && y <= ymax)test=test && true;
	 else test=false;
	 if( test )
	   {
	    pixels_max[ip]=pixels3_corr[ip];
	   }
	 else
	    {
		 pixels_max[ip]=0.0;
		}
	 }
	}
      // The clamp keeps the byte cast within 0..255; (byte)255 stores -1, which reads back as 255
      // through the 0xff mask.
      for(index=0;index<pixels3.length; index++)
	      { 
			if(pixels_max[index]<=0.0)pixels_max[index]=0.0;
		    if(pixels_max[index]>=255.0)pixels_max[index]=255.0;   
		   }
	      for(i=0;i<pixels.length; i++)
				    {
					 pixels5[i]=(byte)pixels_max[i];
					}
          // Shown and redrawn before the macro; lut1 runs only on the first pass, so later passes
          // from the mouse keep imgray's current lookup table.
          imgray.show(); 
 		  imgray.updateAndDraw();
          if(itest==0)macrolut1();
            imgray.setProcessor(null, processor5);
}


/**
 * Shows the plot imp4, runs the macro read from the /macro/lut.txt resource, and makes a 150x150
 * rectangle at (50,50) on the current image, giving comparaison a selection before the user draws
 * one.
 */
void correlate(ImagePlus imp1,ImagePlus imp2,ImagePlus imp4,ImagePlus imp5)
{

		int w = imp1.getWidth();
		int h = imp1.getHeight();
		ImageProcessor ip1 = imp1.getProcessor();
    	ImageProcessor ip2 = imp2.getProcessor();
		ImageProcessor ip4 = imp4.getProcessor();
		int x,y,xy1;
		
	  // Maps each pixel's intensity pair to plot coordinates: the column is the donor value and
	  // the row is 256 minus the acceptor value, the same upward y axis that comparaison assumes;
	  // acceptor 200 gives row 56.
	  for (int i=0; i<h; i++)
		    {
			  for (int j=0; j<w; j++)
				  {
					y=(int) ip1.getPixelValue(j,i);
					x=(int) ip2.getPixelValue(j,i);		
					x=256-x;
                    xy1= (int) ip4.getPixelValue(y,x);
				  }
		     } 
	 imp4.show();
 	 
	 String macro =null;
	 try {
	 	InputStream is = Fret_Analyzer.class.getResourceAsStream("/macro/lut.txt");
	 	Reader in2 = new InputStreamReader(is);
	 	StringBuffer buf = new StringBuffer(); 
	 	char[] b2 = new char[8192]; 
	 	int n; 
	 	// Reads blocks of 8192 characters until read returns -1; despite the indentation, only the
	 	// append is in the loop, and the string is built once after it.
	 	while ((n=in2.read(b2))>0) 
	 		buf.append(b2, 0, n); 
	 		macro = buf.toString(); 
	 		in2.close(); 
	 		} 
	 	catch (IOException e) { 
	 	String msg = e.getMessage(); 
	 	if (msg==null||msg.equals("")) 
	 	msg = ""+e; 
	 	// Shows the exception's message, or its toString when the message is null or empty; macro
	 	// then stays null and no macro runs.
	 	IJ.showMessage("Macro Runner", msg); 
	 	} 
	 	if (macro!=null) 
	 	IJ.runMacro(macro, null); 
	 IJ.makeRectangle(50,50,150,150);
}


   /**
    * Fills the 256x256 byte image imp4 with, for each (donor, acceptor) pair, the integer mean of
    * the raw imp8 values of the pixels that have that pair after filtering, masking and background
    * subtraction, and writes the two background levels into mini. imp1, imp2, imp3 and imp8 must
    * share one pixel count, because a single loop copies all four.
    */
   void fret( ImagePlus imp1, ImagePlus imp2, ImagePlus imp3, ImagePlus imp4, ImagePlus imp8,ImagePlus imp9,ImagePlus imp10, boolean autol,int[] mini)
   { 
     double mM,MM;
     int xi,yi,zi,i,xy,j,k,xys,nse=100;
     int w1=imp1.getWidth();
     int h1=imp1.getHeight();
     int w2=imp2.getWidth();
     int h2=imp2.getHeight();
     int w3=imp3.getWidth();
     int h3=imp3.getHeight();
    
     ImageProcessor ip1=imp1.getProcessor();
     ImageProcessor ip2=imp2.getProcessor();
     ImageProcessor ip3=imp3.getProcessor();
     ImageProcessor ip8=imp8.getProcessor();
     byte[] pixels1=(byte[])ip1.getPixels();
     byte[] pixels2=(byte[])ip2.getPixels();
     byte[] pixels3=(byte[])ip3.getPixels();
     byte[] pixels8=(byte[])ip8.getPixels();
     // Snapshots of the four inputs, written back at the end so the caller's pixel arrays end as
     // they began.
     byte[] pixels1bis=new byte[pixels1.length];
     byte[] pixels2bis=new byte[pixels2.length];
     byte[] pixels3bis=new byte[pixels3.length];
     byte[] pixels8bis=new byte[pixels8.length];
     for(i=0;i<pixels2.length; i++)
	 { 
	  pixels1bis[i]=pixels1[i];
	  pixels2bis[i]=pixels2[i];  
	  pixels3bis[i]=pixels3[i];    
	  pixels8bis[i]=pixels8[i];  
	 }
     double pixels1_masque[]=new double[w1*h1];
     double pixels2_masque[]=new double[w2*h2];
     double pixels3_masque[]=new double[w2*h2];
     double pixels1_med[]=new double[w1*h1];
     double pixels2_med[]=new double[w1*h1];
     double pixels3_med[]=new double[w1*h1];
     double pixels1_corr[]=new double[w1*h1];
     double pixels2_corr[]=new double[w1*h1];
     double pixels3_corr[]=new double[w1*h1];
    
     for(i=0;i<w1*h1; i++)
     {
      pixels1_masque[i]=0.0;pixels1_corr[i]=0;
      pixels2_masque[i]=0.0;pixels2_corr[i]=0;
      pixels3_masque[i]=0.0;pixels3_corr[i]=0;
      pixels1_med[i]=0.0;pixels2_med[i]=0.0;pixels3_med[i]=0.0;
     }

     double pixels1u[]=new double[w1*h1];
     double pixels2u[]=new double[w2*h3];
     double pixels3u[]=new double[w3*h3];
     double pixels8u[]=new double[w3*h3];
     // histogram of FRET values for each (donor, acceptor) intensity pair
     double[][][] image_fret = new double[256][256][nse]; 
     double[] image_fret2 =new double[256*256];
     for(i=0;i<256; i++)
	    {
	     for(j=0;j<256; j++)
		  {
		    for(k=0;k<nse; k++)
		    {
		   	 image_fret[i][j][k]=0; 
		    }
		  }
	    }
	  for(i=0;i<256*256; i++)
	    { 
	          image_fret2[i]=0;
	     }	  
     //uchar to double
     for(i=0;i<pixels1.length; i++){pixels1u[i]=0xff&pixels1[i];};
     for(i=0;i<pixels2.length; i++){pixels2u[i]=0xff&pixels2[i];};
     for(i=0;i<pixels3.length; i++){pixels3u[i]=0xff&pixels3[i];};
     for(i=0;i<pixels8.length; i++){pixels8u[i]=0xff&pixels8[i];};

      //filtrage median
     ImagePlus imp1_med=NewImage.createByteImage("med image", w1, h1, 1, NewImage.FILL_BLACK);
     ImageProcessor ip1_med =imp1_med.getProcessor();
     byte[] pixels1m =(byte[])imp1_med.getProcessor().getPixels();
     ip1_med.copyBits(ip1, 0,0, Blitter.COPY);
     ip1_med.medianFilter();
     for(i=0;i<pixels1m.length; i++){pixels1_med[i]=0xff&pixels1m[i];};
      
     ImagePlus imp2_med=NewImage.createByteImage("med image", w2, h2, 1, NewImage.FILL_BLACK);
     ImageProcessor ip2_med =imp2_med.getProcessor();
     byte[] pixels2m =(byte[])imp2_med.getProcessor().getPixels();
     ip2_med.copyBits(ip2, 0,0, Blitter.COPY);
     ip2_med.medianFilter();
     for(i=0;i<pixels2m.length; i++){pixels2_med[i]=0xff&pixels2m[i];};

     // The third filtered image is sized w2 by h2, which again assumes one common size for all
     // inputs.
     ImagePlus imp3_med=NewImage.createByteImage("med image4", w2, h2, 1, NewImage.FILL_BLACK);
     ImageProcessor ip3_med =imp3_med.getProcessor();
     byte[] pixels3m =(byte[])imp3_med.getProcessor().getPixels();
     ip3_med.copyBits(ip3, 0,0, Blitter.COPY);
     ip3_med.medianFilter();
     for(i=0;i<pixels3m.length; i++){pixels3_med[i]=0xff&pixels3m[i];};
   
     // background: smallest non-zero value of each filtered image
     mM=255.0;
     MM=255.0;   
     // Example: filtered donor values 0, 12 and 40 give mM = 12, so 40 becomes 28, 12 becomes 0
     // and 0 stays 0. If no pixel is non-zero, mM stays 255 and nothing is subtracted.
     for(i=0;i<pixels1.length; i++){if(pixels1_med[i]<mM && pixels1_med[i]!=0)mM=pixels1_med[i];}; 
     for(i=0;i<pixels1.length; i++){if(pixels2_med[i]<MM && pixels2_med[i]!=0)MM=pixels2_med[i];};
     for(i=0;i<pixels1.length; i++){if(pixels1_med[i]!=0)pixels1_med[i]=pixels1_med[i]-mM;};
     for(i=0;i<pixels2.length; i++){if(pixels2_med[i]!=0)pixels2_med[i]=pixels2_med[i]-MM;};
     // Filtered values are whole numbers, so these casts lose nothing.
     mini[0]=(int)mM;
     mini[1]=(int)MM;
  
  // saturated pixels are masked out
  for(i=0;i<w1*h1; i++)
	 {
	  if(pixels1u[i]==255)pixels1_masque[i]=0;
	  else pixels1_masque[i]=1;
	  }
  for(i=0;i<w1*h1; i++)
	 {
	  if(pixels2u[i]==255)pixels2_masque[i]=0;
	  else pixels2_masque[i]=1;
	  }
  for(i=0;i<w1*h1; i++)
	 {
	  if(pixels3u[i]==255)pixels3_masque[i]=0;
	  else pixels3_masque[i]=1;
	  }
  // The combined mask is 0 wherever any of imp1, imp2 or imp3 is 255, so all such pixels fall into
  // cell [0][0] below.
  for(i=0;i<w1*h1; i++)
	    { 
	  	  pixels1_masque[i]=pixels1_masque[i]*pixels2_masque[i]*pixels3_masque[i];
	    }
  for(i=0;i<w1*h1; i++)
	    { 		    	  
		  pixels1_corr[i]=pixels1_med[i]*pixels1_masque[i];
		  pixels2_corr[i]=pixels2_med[i]*pixels1_masque[i];
		  pixels3_corr[i]=pixels3_med[i]*pixels1_masque[i];
	    }
  for(i=0;i<w1*h1; i++)
	    { 
		  // After filtering and subtraction these values stay within 0..255, so they index the
		  // table directly.
		  xi=(int)pixels1_corr[i];
		  yi=(int)pixels2_corr[i];
		  zi=(int)pixels8u[i];
		  for(k=0;k<nse;k++)
			    {
			     // Each sample goes into the first empty slot, and once a cell has 100 samples the
			     // rest are dropped. A zi of 0 leaves its slot looking empty and adds nothing to
			     // the mean.
			     if(image_fret[xi][yi][k]==0){image_fret[xi][yi][k]=zi;  break;}
				}
                   
	 } 
   // mean of the stored values, kept in the first slot
   for(i=0;i<256; i++)
	    {
	     for(j=0; j<256; j++)
		  {    xy=0;
		       xys=0;
		       // Slot 0 is read at k = 0 before it is overwritten, and later passes only rewrite
		       // it with the running mean. The final value is therefore the integer mean of all
		       // non-zero samples: samples 10 and 11 give 21/2 = 10, and a cell with no samples
		       // gets 0 because xy is forced to 1.
		       for(k=0; k<nse;k++)
				    { if(image_fret[i][j][k]!=0.0)
					   {
					     xys+=(int)image_fret[i][j][k];
						 xy+=1;
					    }
					if(xy==0)xy=1;
					image_fret[i][j][0]=xys/xy;
				   	}
		  }
	    }
    ImageProcessor ip_resu=imp4.getProcessor();
    byte pixels_resu[] = (byte[])ip_resu.getPixels();

     for(i=0;i<256; i++)
	    {
	     for(j=0; j<256; j++)
		  {
			  // Clamped before the byte cast so that no value wraps.
			  if(image_fret[i][j][0]<0)image_fret[i][j][0]=0;
			  if(image_fret[i][j][0]>255)image_fret[i][j][0]=255;
		   }
	    }
   	for(i=0;i<256; i++)
 	    {
 	     for(j=0; j<256; j++)
 		  {
 			 // Before rotation, row i is the donor value and column j is the acceptor value.
 			 image_fret2[j+i*256]=image_fret[i][j][0];
 		  } 
		
 	    }
 	 for(i=0;i<256*256; i++)
	 {	 
			 pixels_resu[i]=(byte)image_fret2[i];	
	 }
	  // Rotating by 270 degrees puts the donor on x and the acceptor on y pointing up, the layout
	  // that correlate and comparaison map against.
	  ip_resu.rotate(270.0);
    // Restores the snapshots; pixels2.length bounds the copy for all four arrays.
    for(i=0;i<pixels2.length; i++){ pixels1[i]=pixels1bis[i];pixels2[i]=pixels2bis[i];pixels3[i]=pixels3bis[i];pixels8[i]=pixels8bis[i];}   
 

} 
  
	  /**
	   * Builds corrected images from the filtered, masked donor (imp1) and acceptor (imp2) images,
	   * with their backgrounds subtracted, and the filtered third image imp3. Coefficient-weighted
	   * donor and acceptor signals are subtracted from imp3: the a coefficients give imp5, and
	   * when autol holds and the b and c sets qualify, b gives imp6 and c gives imp7. Every result
	   * is clamped to 0..255, and each shown image gets the lut macro.
	   */
	  void fret_contol(ImagePlus imp1, ImagePlus imp2, ImagePlus imp3, ImagePlus imp4,ImagePlus imp5,ImagePlus imp6,ImagePlus imp7, double a_gfp_fret,double a_fret_control, double b_gfp_fret, double b_fret_control, double c_gfp_fret, double c_fret_control, double mean_gfp,	 double mean_fret,  double background, int ch,  boolean autol)
	    {
	    int w1=imp1.getWidth(); 
	    int h1=imp1.getHeight(); 
		int w2=imp2.getWidth(); 
	    int h2=imp2.getHeight(); 
		
	    int i;
       
	    ImageProcessor ip1=imp1.getProcessor();
	    ImageProcessor ip2=imp2.getProcessor();
	    ImageProcessor ip3=imp3.getProcessor();
 
        
	    byte[] pixels1=(byte[])ip1.getPixels();
	    byte[] pixels2=(byte[])ip2.getPixels();
	    byte[] pixels3=(byte[])ip3.getPixels();
		
	    // Snapshots that are written back at the end so imp1..imp3 end unchanged.
	    byte[] pixels1bis=new byte[pixels1.length];
	    byte[] pixels2bis=new byte[pixels2.length];
	    byte[] pixels3bis=new byte[pixels3.length];
		
        for(i=0;i<pixels2.length; i++)
	       { 
	         pixels1bis[i]=pixels1[i];
	         pixels2bis[i]=pixels2[i];  
	         pixels3bis[i]=pixels3[i];  
		    }
        double pixels1u[]=new double[w1*h1];
        double pixels2u[]=new double[w2*h2];
        double pixels3u[]=new double[w2*h2];
	 	for(i=0;i<pixels1.length; i++){pixels1u[i]=0xff&pixels1[i];};
      	for(i=0;i<pixels2.length; i++){pixels2u[i]=0xff&pixels2[i];};
		for(i=0;i<pixels3.length; i++){pixels3u[i]=0xff&pixels3[i];};

        double pixels1_masque[]=new double[w1*h1]; 
        double pixels2_masque[]=new double[w2*h2]; 
        double pixels3_masque[]=new double[w2*h2];  
        double pixels1_med[]=new double[w1*h1];
        double pixels2_med[]=new double[w2*h2];
        double pixels3_med[]=new double[w2*h2];
		
	    for(i=0;i<w1*h1; i++)
	    { 
	        pixels1_masque[i]=0;
	        pixels1_med[i]=0;
	        pixels2_masque[i]=0;
	        pixels2_med[i]=0;
	        pixels3_masque[i]=0;
	        pixels3_med[i]=0;
	    }   

        // saturated pixels are masked out
        for(i=0;i<w1*h1; i++)
	    {
	        if(pixels1u[i]==255)pixels1_masque[i]=0;
	        else pixels1_masque[i]=1;
	    }
        for(i=0;i<w1*h1; i++)
	    {
	        if(pixels2u[i]==255)pixels2_masque[i]=0;
	        else pixels2_masque[i]=1;
	    }
        for(i=0;i<w1*h1; i++)
	    {
	        if(pixels3u[i]==255)pixels3_masque[i]=0;
	        else pixels3_masque[i]=1;
	    }
		
		ImagePlus imp1_med=NewImage.createByteImage("med image", w1, h1, 1, NewImage.FILL_BLACK);
	 	ImageProcessor ip1_med =imp1_med.getProcessor();
	 	byte[] pixels1m =(byte[])imp1_med.getProcessor().getPixels();
	 	ip1_med.copyBits(ip1, 0,0, Blitter.COPY);
	 	ip1_med.medianFilter();
	 	for(i=0;i<pixels1m.length; i++){pixels1_med[i]=0xff&pixels1m[i];};
	
	 	ImagePlus imp2_med=NewImage.createByteImage("med image", w2, h2, 1, NewImage.FILL_BLACK);
	 	ImageProcessor ip2_med =imp2_med.getProcessor();
	 	byte[] pixels2m =(byte[])imp2_med.getProcessor().getPixels();
	 	ip2_med.copyBits(ip2, 0,0, Blitter.COPY);
	 	ip2_med.medianFilter();
	 	for(i=0;i<pixels2m.length; i++){pixels2_med[i]=0xff&pixels2m[i];};

		ImagePlus imp3_med=NewImage.createByteImage("med image4", w2, h2, 1, NewImage.FILL_BLACK);
	 	ImageProcessor ip3_med =imp3_med.getProcessor();
	 	byte[] pixels3m =(byte[])imp3_med.getProcessor().getPixels();
	 	ip3_med.copyBits(ip3, 0,0, Blitter.COPY);
	 	ip3_med.medianFilter();
	 	for(i=0;i<pixels3m.length; i++){pixels3_med[i]=0xff&pixels3m[i];};
		
		// background: smallest non-zero value of each filtered image
		double mM=255.0;
	    double MM=255.0; 
			
		for(i=0;i<pixels1.length; i++){if(pixels1_med[i]<mM && pixels1_med[i]!=0)mM=pixels1_med[i];}; 
	    for(i=0;i<pixels1.length; i++){if(pixels2_med[i]<MM && pixels2_med[i]!=0)MM=pixels2_med[i];};
	    for(i=0;i<pixels1.length; i++){if(pixels1_med[i]!=0)pixels1_med[i]=pixels1_med[i]-mM;};
	    // Only the donor and acceptor have a background removed; imp3 keeps its plain filtered
	    // values.
	    for(i=0;i<pixels2.length; i++){if(pixels2_med[i]!=0)pixels2_med[i]=pixels2_med[i]-MM;};
		
		double pixels1_corr[]=new double[w1*h1];
		double pixels2_corr[]=new double[w2*h2];
		double pixels3_corr[]=new double[w2*h2];
		double pixels4_corr[]=new double[w1*h1];
		
		for(i=0;i<w1*h1; i++){ pixels4_corr[i]=0.0;}; 

        for(i=0;i<w1*h1; i++)
	      { 
	          // The combined mask zeroes any pixel that is saturated in any of the three inputs.
	          pixels1_masque[i]=pixels1_masque[i]*pixels2_masque[i]*pixels3_masque[i];
	      }

		for(i=0;i<w1*h1; i++)
	      { 		    	 
		     pixels1_corr[i]=pixels1_med[i]*pixels1_masque[i];
	      }
		for(i=0;i<w2*h2; i++)
	      { 		    	 
			 pixels2_corr[i]=pixels2_med[i]*pixels1_masque[i];
	      }
		for(i=0;i<w2*h2; i++)
	      { 		    	 
			 pixels3_corr[i]=pixels3_med[i]*pixels1_masque[i];
			}
		
		// Output arrays of imp5, imp6 and imp7; writes go straight into those images.
		byte[] pixels4=(byte[])imp5.getProcessor().getPixels();
		byte[] pixels5=(byte[])imp6.getProcessor().getPixels();
		byte[] pixels6=(byte[])imp7.getProcessor().getPixels();
		double denom[]=new double[w1*h1];

		// only the linear correction is used, whatever mode is requested
		ch=0;

		    if(ch==0)
                  {  
                    for(i=0;i<w1*h1; i++)
			            {
			             // Example: donor 100, acceptor 50, third image 80, a_gfp_fret 0.4 and
			             // a_fret_control 0.2 give 80 - (40 + 10) = 30. A negative result is
			             // clamped to 0 below, and fractions are cut off by the byte cast.
			             pixels4_corr[i]=pixels1_corr[i]*a_gfp_fret+pixels2_corr[i]*a_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i];
			            }
					 
                    }
       
	         if(ch==1)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*a_gfp_fret+(pixels2_corr[i]-mean_fret)*a_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                      
                    }

              if(ch==2)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*a_gfp_fret+(pixels2_corr[i]-mean_fret)*a_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=(pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret);
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
            if(ch==3)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*a_gfp_fret+(pixels2_corr[i]-mean_fret)*a_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=Math.sqrt(( pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret));
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0) pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
              if(ch==4)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*a_gfp_fret+(pixels2_corr[i]-mean_fret)*a_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			             denom[i]=(pixels1_corr[i]-mean_gfp);
					    }
                    for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
				for(i=0;i<h1*w1; i++)
		        { 
		 	       if(pixels4_corr[i]<=0)pixels4_corr[i]=0.0;
			       if(pixels4_corr[i]>=255.0)pixels4_corr[i]=255.0;
	            }	
				for(i=0;i<w1*h1; i++){ pixels4[i]=(byte)pixels4_corr[i];};	   
                imp5.show();
  			 	imp5.updateAndDraw();		
             	macrolut();

	             // The b and c images are made only when autol is set, all four b and c
	             // coefficients are non-zero, and neither coefficient is equal across all three
	             // sets. For example, a_gfp_fret = b_gfp_fret = c_gfp_fret = 0.4 skips both
	             // images, whatever the control coefficients are.
	             if(autol && b_gfp_fret!=0 && b_fret_control!=0 && c_gfp_fret!=0 && c_fret_control!=0 && (a_gfp_fret!=b_gfp_fret || a_gfp_fret!=c_gfp_fret) && (a_fret_control!=b_fret_control || a_fret_control!=c_fret_control))
				{
				 if(ch==0)
                  {  
                    for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=pixels1_corr[i]*b_gfp_fret+pixels2_corr[i]*b_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i];
			            }
					 
                    }
       
	         if(ch==1)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*b_gfp_fret+(pixels2_corr[i]-mean_fret)*b_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                      
                    }

              if(ch==2)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*b_gfp_fret+(pixels2_corr[i]-mean_fret)*b_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=(pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret);
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
            if(ch==3)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*b_gfp_fret+(pixels2_corr[i]-mean_fret)*b_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=Math.sqrt(( pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret));
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0) pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
              if(ch==4)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*b_gfp_fret+(pixels2_corr[i]-mean_fret)*b_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			             denom[i]=(pixels1_corr[i]-mean_gfp);
					    }
                    for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
				
					for(i=0;i<h1*w1; i++)
		           { 
					  if(pixels4_corr[i]<=0)pixels4_corr[i]=0.0;
					  if(pixels4_corr[i]>=255.0)pixels4_corr[i]=255.0;									         
          	        }								
 				 for(i=0;i<w1*h1; i++){ pixels5[i]=(byte)pixels4_corr[i];};	
				 imp6.show();
				 imp6.updateAndDraw();
				 macrolut();
				   }

	             if(autol && b_gfp_fret!=0 && b_fret_control!=0 && c_gfp_fret!=0 && c_fret_control!=0 && (a_gfp_fret!=b_gfp_fret || a_gfp_fret!=c_gfp_fret) && (a_fret_control!=b_fret_control || a_fret_control!=c_fret_control))
		  {
				 if(ch==0)
                  {  
                    for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=pixels1_corr[i]*c_gfp_fret+pixels2_corr[i]*c_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i];
			            }
					 
                    }
       
	         if(ch==1)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*c_gfp_fret+(pixels2_corr[i]-mean_fret)*c_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                     }

              if(ch==2)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*c_gfp_fret+(pixels2_corr[i]-mean_fret)*c_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=(pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret);
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
            if(ch==3)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*c_gfp_fret+(pixels2_corr[i]-mean_fret)*c_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			  	         denom[i]=Math.sqrt(( pixels1_corr[i]-mean_gfp)*(pixels2_corr[i]-mean_fret));
			            }
			        for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0) pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
              if(ch==4)
                  {
					for(i=0;i<w1*h1; i++)
			            {
			             pixels4_corr[i]=(pixels1_corr[i]-mean_gfp)*c_gfp_fret+(pixels2_corr[i]-mean_fret)*c_fret_control;
				        }
                     for(i=0;i<w2*h2; i++)
			            { 
			  	         pixels4_corr[i]=pixels3_corr[i]-pixels4_corr[i]-background;
			            }
                    for(i=0;i<w2*h2; i++)
			            { 
			             denom[i]=(pixels1_corr[i]-mean_gfp);
					    }
                    for(i=0;i<w2*h2; i++)
			            { 
							if(denom[i]!=0.0)pixels4_corr[i]=pixels4_corr[i]/denom[i];
							else pixels4_corr[i]=1;
			            }
                    }
			 
				for(i=0;i<h1*w1; i++)
		           { 
					  if(pixels4_corr[i]<=0)pixels4_corr[i]=0.0;
					  if(pixels4_corr[i]>=255.0)pixels4_corr[i]=255.0;                       
          	        }
				for(i=0;i<w1*h1; i++){ pixels6[i]=(byte)pixels4_corr[i];};	   
                imp7.show();
  			 	imp7.updateAndDraw();
              	macrolut();
		  }
				
    // Restores imp1..imp3 from the snapshots taken at the start.
    for(i=0;i<pixels2.length; i++){ pixels1[i]=pixels1bis[i];pixels2[i]=pixels2bis[i];pixels3[i]=pixels3bis[i];}   
				
  }
  


		

    boolean isSelection() 
    {
		if (im_fret == null)
			return false;
		 Roi roi = im_fret.getRoi();
	   if (roi == null)
			return false;
		// Only Roi.RECTANGLE counts, so any other ROI type returns false.
		int type = roi.getType();
		if (type == Roi.RECTANGLE)
			return true;
		else
			return false;
	}
    
    /**
     * Reads the /macro/lut.txt resource in blocks and runs it as an ImageJ macro with no argument.
     */
    void macrolut()

    {
    
        String macro = null;
		try {
			// A missing resource makes getResourceAsStream return null, so the reader constructor
			// throws NullPointerException, which the IOException handler does not catch.
			InputStream is = Fret_Analyzer.class.getResourceAsStream("/macro/lut.txt");
			Reader in2 = new InputStreamReader(is);
			StringBuffer buf = new StringBuffer();
			char[] b2 = new char[8192];
			int n;
			while ((n = in2.read(b2)) > 0)
				buf.append(b2, 0, n);
			macro = buf.toString();
			in2.close();
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg == null || msg.equals(""))
				msg = "" + e;
			IJ.showMessage("Macro Runner", msg);
		}
		if (macro != null)
			IJ.runMacro(macro, null);
    
    }
    
        /**
         * Same as macrolut but runs /macro/lut1.txt; comparaison calls it only when itest is 0.
         */
        void macrolut1()
    
    {
    
        String macro = null;
		try {
			InputStream is = Fret_Analyzer.class.getResourceAsStream("/macro/lut1.txt");
			Reader in2 = new InputStreamReader(is);
			StringBuffer buf = new StringBuffer();
			char[] b2 = new char[8192];
			int n;
			while ((n = in2.read(b2)) > 0)
				buf.append(b2, 0, n);
			macro = buf.toString();
			in2.close();
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg == null || msg.equals(""))
				msg = "" + e;
			IJ.showMessage("Macro Runner", msg);
		}
		if (macro != null)
			IJ.runMacro(macro, null);
    }
   

	// required method for mouse listener interface

	public void mouseReleased(MouseEvent e) {
		// Passes 1 so the lut1 macro does not rerun. Any release on the canvas, inside the
		// selection or not, recomputes imgray in full.
		comparaison(1);
		
	}

	
}
