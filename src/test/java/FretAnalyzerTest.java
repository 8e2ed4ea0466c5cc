/*
 * Drives the plug-in end to end through ImageJ's command table and an option string, then reads
 * pixels from the windows it opened, looked up by title. Each test starts from three fresh striped
 * images in a hidden ImageJ, and every window is closed afterwards, so each title belongs to one
 * image at the next lookup. Expected values follow the linear correction FRET minus gfp_fret times
 * donor minus fret_control times acceptor, with the raw FRET value and the background-removed
 * donor and acceptor. A mouse release on the plot is simulated to check that the selection map is
 * redrawn.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.LutLoader;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Runs the plug-in from its Plugins menu entry, as ImageJ does, on three 20x8 images made of
 * vertical stripes, 4 columns each (donor, acceptor, FRET):
 * 20,30,50 (the background) | 70,50,100 | 120,90,200 | 255,90,200 (saturated) | 40,120,150.
 * After the 3x3 median and background removal the stripes lie at (donor, acceptor) = (0,0),
 * (50,20), (100,60), masked, (20,90). Row 3 is read, away from the filter's edges.
 */
public class FretAnalyzerTest {

/**
 * Keys follow the dialog labels; keys left out keep their defaults, so with A_SET alone the b and
 * c coefficients are 0 and min_max stays off.
 */
static final String A_SET="image_1=donor image_2=acceptor image_3=fret a_gfp_fret=0.5 a_fret_control=0.25";
// b and c differ from a; c's fret_control differs from a's while a's gfp_fret equals it
static final String B_C_SETS=" b_gfp_fret=0.75 b_fret_control=0.25 c_gfp_fret=0.25 c_fret_control=0.5";

/**
 * One ImageJ instance serves the whole class and is reused if one already runs; NO_SHOW keeps its
 * main window hidden.
 */
@BeforeClass
public static void startImageJ()
{
  // target/classes is the plugins folder (see pom.xml), so the plug-in is on the Plugins menu
  if(IJ.getInstance()==null)new ImageJ(ImageJ.NO_SHOW);
}

@Before
public void openImages()
{
  stripes("donor", new int[]{20, 70, 120, 255, 40});
  stripes("acceptor", new int[]{30, 50, 90, 90, 120});
  stripes("fret", new int[]{50, 100, 200, 200, 150});
}

@After
public void closeImages()
{
  int[] wList=WindowManager.getIDList();
  // getIDList gives null when no window is open, for example after a test that failed before
  // opening any.
  if(wList==null)return;
  for(int i=0;i<wList.length;i++)
    {
     ImagePlus imp=WindowManager.getImage(wList[i]);
     // Clearing the changes flag keeps close from asking whether to save.
     imp.changes=false;
     imp.close();
    }
}

static void stripes(String title, int[] values)
{
  ImagePlus imp=NewImage.createByteImage(title, 20, 8, 1, NewImage.FILL_BLACK);
  ImageProcessor ip=imp.getProcessor();
  for(int y=0;y<8;y++)
    for(int x=0;x<20;x++)ip.set(x, y, values[x/4]);
  imp.show();
  // a late activation would make this the current image during the run
  imp.waitTillActivated();
}

static ImagePlus image(String title)
{
  // Gives null when no window has this title, which the assertNull checks rely on.
  return WindowManager.getImage(title);
}

static int pixel(String title, int x, int y)
{
  return image(title).getProcessor().get(x, y);
}

static void assertLut(String name, ImagePlus imp)
{
  // Every one of the 256 entries must match the named built-in table, not only the ends.
  IndexColorModel expected=LutLoader.getLut(name);
  IndexColorModel lut=(IndexColorModel)imp.getProcessor().getColorModel();
  for(int i=0;i<256;i++)assertEquals(name+" at "+i, expected.getRGB(i), lut.getRGB(i));
}

static void releaseMouseOnPlot(Roi roi)
{
  ImagePlus plot=image("FRET plot (x donor, y acceptor)");
  // The selection is set before the event so that the listener reads the new ROI.
  plot.setRoi(roi);
  ImageCanvas canvas=plot.getCanvas();
  // Component.dispatchEvent runs the canvas listeners before it returns, so the assertions can
  // follow at once; the event is a single click at (50,50) with no modifiers.
  canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 50, 50, 1, false));
}

@Test
public void menuEntryRunsTheAnalysis()
{
  // ImageJ names the menu command after the class, with the underscore turned into a space.
  assertEquals("Fret_Analyzer", Menus.getCommands().get("Fret Analyzer"));
  IJ.run("Fret Analyzer", A_SET);
  assertEquals(20, image("Corrected FRET (a)").getWidth());
  assertEquals(256, image("FRET plot (x donor, y acceptor)").getWidth());
  assertEquals(8, image("Corrected FRET in selection").getHeight());
}

@Test
public void correctedFretForTheThreeSets()
{
  // A bare key with no value, here min_max, ticks the checkbox.
  IJ.run("Fret Analyzer", A_SET+B_C_SETS+" min_max");
  // 200 - 0.5*100 - 0.25*60, and so on for the other stripes and sets
  assertEquals(50, pixel("Corrected FRET (a)", 2, 3));
  // Stripe 2: 100 - 0.5*50 - 0.25*20 = 70.
  assertEquals(70, pixel("Corrected FRET (a)", 5, 3));
  assertEquals(135, pixel("Corrected FRET (a)", 9, 3));
  // Stripe 5: 150 - 0.5*20 - 0.25*90 = 117.5, stored as 117, so the fraction is dropped, not
  // rounded.
  assertEquals(117, pixel("Corrected FRET (a)", 17, 3));
  // Set b on stripe 3: 200 - 0.75*100 - 0.25*60 = 110; set c gives 200 - 0.25*100 - 0.5*60 = 145.
  assertEquals(110, pixel("Corrected FRET (b)", 9, 3));
  assertEquals(145, pixel("Corrected FRET (c)", 9, 3));
  assertLut("fire", image("Corrected FRET (a)"));
  assertLut("fire", image("Corrected FRET (c)"));
}

@Test
public void plotHoldsTheMeanForEachPair()
{
  IJ.run("Fret Analyzer", A_SET);
  ImagePlus plot=image("FRET plot (x donor, y acceptor)");
  // donor along x, acceptor upward
  assertEquals(70, plot.getProcessor().get(50, 255-20));
  assertEquals(135, plot.getProcessor().get(100, 255-60));
  assertEquals(117, plot.getProcessor().get(20, 255-90));
  // The background stripe's pair (0,0) sits at the bottom-left corner and holds stripe 1's
  // corrected value of 50.
  assertEquals(50, plot.getProcessor().get(0, 255));
  // No pixel has the pair (60,20), so that plot point stays black.
  assertEquals(0, plot.getProcessor().get(60, 255-20));
  assertLut("fire", plot);
  assertEquals(Roi.RECTANGLE, plot.getRoi().getType());
  assertEquals(new Rectangle(50, 50, 150, 150), plot.getRoi().getBounds());
}

@Test
public void mapShowsThePixelsInTheRectangle()
{
  IJ.run("Fret Analyzer", A_SET);
  // the rectangle holds donor 50..199 and acceptor 56..205 of the plot: only stripe 3
  assertEquals(135, pixel("Corrected FRET in selection", 9, 3));
  assertEquals(0, pixel("Corrected FRET in selection", 5, 3));
  assertEquals(0, pixel("Corrected FRET in selection", 17, 3));
  assertLut("green", image("Corrected FRET in selection"));
}

@Test
public void mouseReleaseRedrawsTheMap()
{
  IJ.run("Fret Analyzer", A_SET);
  // a rectangle around the plot's point (50,20) of stripe 2
  releaseMouseOnPlot(new Roi(45, 255-25, 10, 10));
  assertEquals(70, pixel("Corrected FRET in selection", 5, 3));
  assertEquals(0, pixel("Corrected FRET in selection", 9, 3));
}

@Test
public void rulesTheJobsRestOn()
{
  IJ.run("Fret Analyzer", A_SET+B_C_SETS);
  // a saturated pixel is masked
  assertEquals(0, pixel("Corrected FRET (a)", 13, 3));
  // the b and c sets only run with the checkbox
  assertNull(image("Corrected FRET (b)"));
  assertNull(image("Corrected FRET (c)"));
  // an oval around stripe 2's point is ignored: the map keeps stripe 3
  releaseMouseOnPlot(new OvalRoi(45, 255-25, 10, 10));
  // The map still shows the selection it had before the release.
  assertEquals(135, pixel("Corrected FRET in selection", 9, 3));
  assertEquals(0, pixel("Corrected FRET in selection", 5, 3));
}
}
