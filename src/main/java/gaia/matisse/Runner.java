/*
 * Command-line entry point that chooses a run mode from the number of arguments and the first
 * argument. With a single argument, it loads a properties file, runs the batch analysis and saves
 * the results. With "-gui" and a file name, it opens the Swing window. With "-interpolation" and
 * three file names, it loads the properties, computes from the parameters file and saves to the
 * output file. Any other argument shape only logs the usage text.
 */
package gaia.matisse;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import nom.tam.fits.FitsException;

public class Runner
{
  private final static Logger LOG = Logger.getLogger("matisse");
  private final static String ERROR_MSG = "\n\nMatisse running : \n\n"
      + "* console : java -jar matisse.jar <propertyFileName> \n"
      + "* gui : java -jar matisse.jar -gui <propertyFileName> \n"
      + "* interpolation : java -jar matisse.jar -interpolation <propertyFileName> <parametersFilename> <outputFilename>"
      + "* test grid : java -jar matisse.jar -testGrid <propertyFileName>\n"
      + "* test random : java -jar matisse.jar -testRandomCy4 <propertyFileName>\n";

  public static void main(String[] args) throws gaia.matisse.exception.MatisseException, gaia.matisse.exception.ExtractorException, IOException, FitsException
  {
    Properties properties = new Properties();
    // The single-argument branch is checked first, so a lone "-gui" is taken as the name of a
    // properties file rather than as the GUI option.
    if (args.length == 1)
    {
      // Try-with-resources closes the stream even if load fails; the resulting IOException is not
      // caught and leaves main.
      try (FileInputStream stream = new FileInputStream(args[0]))
      {
        properties.load(stream);

      }
      Matisse matisse = new Matisse(properties);
      matisse.initLogger();

      matisse.run();
      matisse.saveAllResults();
    }
    else if (args.length == 2 && args[0].equals("-gui"))
    {
      // Swing components are meant to be built on the event dispatch thread, so construction is
      // queued here and main returns at once.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          new gaia.matisse.gui.Matisse(args[1]);
        }
      });
    }
    else if (args.length == 4 && args[0].equals("-interpolation"))
    {
      try (FileInputStream stream = new FileInputStream(args[1]))
      {
        properties.load(stream);
      }
      gaia.matisse.tools.Interpolator inter = new gaia.matisse.tools.Interpolator(properties);
      inter.compute(args[2], true);
      inter.save(args[3]);
    }
    else
    {
      // This branch catches every other shape, including no arguments at all or a known option
      // with the wrong argument count.
      LOG.severe(ERROR_MSG);
    }
  }
}
