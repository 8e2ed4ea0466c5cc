/*
 * Collects three open images and six coefficients from a dialog, creates six blank result images
 * and passes them all to one Coloc object, calling fret_contol before calcul. The dialog hands
 * values back in the order they were added, so the three choice reads, six number reads and one
 * checkbox read must keep the order of the add calls. The 256x256 plot puts the donor on x and the
 * acceptor upward, so each axis spans the 0..255 range of an 8-bit value.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.plugin.PlugIn;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * The plug-in that ImageJ runs from its Plugins menu. It asks for the donor, acceptor and FRET
 * images and the bleed-through coefficients, makes the result images and hands everything to
 * Coloc. Coloc registers itself, through this class, as the mouse listener of the FRET plot.
 */
public class Fret_Analyzer implements PlugIn, MouseListener {

public void run(String arg)
{
  int[] wList=WindowManager.getIDList();
  // getIDList returns null when no image is open; with fewer than three windows, the default
  // choices titles[1] and titles[2] would be out of range.
  if(wList==null || wList.length<3)
    {
     IJ.error("Fret Analyzer", "Three 8-bit images of one size (donor, acceptor, FRET) must be open.");
     return;
    }
  String[] titles=new String[wList.length];
  // Titles are built in the same order as wList, so a choice index from the dialog maps straight
  // back to the window ID at that index.
  for(int i=0;i<wList.length;i++)titles[i]=WindowManager.getImage(wList[i]).getTitle();

  GenericDialog gd=new GenericDialog("Fret Analyzer");
  gd.addChoice("Image_1 (donor):", titles, titles[0]);
  gd.addChoice("Image_2 (acceptor):", titles, titles[1]);
  gd.addChoice("Image_3 (FRET):", titles, titles[2]);
  // When the plug-in is run with an option string, ImageJ matches each field by its label cut at
  // the first space or colon and lowercased, so this field is "a_gfp_fret" and the checkbox is
  // "min_max". A field missing from the string keeps its default of 0.
  gd.addNumericField("a_gfp_fret:", 0, 3);
  gd.addNumericField("a_fret_control:", 0, 3);
  gd.addNumericField("b_gfp_fret:", 0, 3);
  gd.addNumericField("b_fret_control:", 0, 3);
  gd.addNumericField("c_gfp_fret:", 0, 3);
  gd.addNumericField("c_fret_control:", 0, 3);
  gd.addCheckbox("min_max (also correct with the b and c sets)", false);
  gd.showDialog();
  if(gd.wasCanceled())return;

  // Each getNextChoiceIndex call reads the next choice in the order added: donor, then acceptor,
  // then FRET.
  ImagePlus image1=WindowManager.getImage(wList[gd.getNextChoiceIndex()]);
  ImagePlus image2=WindowManager.getImage(wList[gd.getNextChoiceIndex()]);
  ImagePlus image3=WindowManager.getImage(wList[gd.getNextChoiceIndex()]);
  double a_gfp_fret=gd.getNextNumber();
  double a_fret_control=gd.getNextNumber();
  double b_gfp_fret=gd.getNextNumber();
  double b_fret_control=gd.getNextNumber();
  double c_gfp_fret=gd.getNextNumber();
  double c_fret_control=gd.getNextNumber();
  boolean min_max=gd.getNextBoolean();

  // The result images take the donor's width and height; the acceptor and FRET sizes are never
  // read.
  int w=image1.getWidth();
  int h=image1.getHeight();
  ImagePlus im_corr_mu=NewImage.createByteImage("Corrected FRET (a)", w, h, 1, NewImage.FILL_BLACK);
  ImagePlus im_corr_min=NewImage.createByteImage("Corrected FRET (b)", w, h, 1, NewImage.FILL_BLACK);
  ImagePlus im_corr_max=NewImage.createByteImage("Corrected FRET (c)", w, h, 1, NewImage.FILL_BLACK);
  ImagePlus im_fret=NewImage.createByteImage("FRET plot (x donor, y acceptor)", 256, 256, 1, NewImage.FILL_BLACK);
  // Only the result image is RGB; the corrected and selection images are 8-bit.
  ImagePlus imResu=NewImage.createRGBImage("Result", w, h, 1, NewImage.FILL_BLACK);
  ImagePlus imgray=NewImage.createByteImage("Corrected FRET in selection", w, h, 1, NewImage.FILL_BLACK);

  // The same Coloc object receives both calls below, fret_contol first and then calcul.
  Coloc coloc=new Coloc(image1, image2, image3, im_fret, imResu, imgray, im_corr_mu, im_corr_min, im_corr_max, min_max);
  // only the linear correction is used, so the means, background and mode are 0
  coloc.fret_contol(image1, image2, image3, im_fret, im_corr_mu, im_corr_min, im_corr_max, a_gfp_fret, a_fret_control, b_gfp_fret, b_fret_control, c_gfp_fret, c_fret_control, 0, 0, 0, 0, min_max);
  // the sixth image is averaged on the plot and read by comparaison(): both are the set-a image
  coloc.calcul(image1, image2, image3, im_fret, imResu, im_corr_mu, im_corr_min, im_corr_max, min_max);
}

// Coloc answers the release on the plot; the other events are not used.
public void mouseReleased(MouseEvent e) {}
/**
 * These empty bodies are needed only to satisfy MouseListener.
 */
public void mousePressed(MouseEvent e) {}
public void mouseClicked(MouseEvent e) {}
public void mouseEntered(MouseEvent e) {}
public void mouseExited(MouseEvent e) {}
}
