package gaia.matisse.gui;

import java.awt.Color;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Sends log records to Swing: progress text to the field, other INFO-or-higher records to the
 * area.
 */
public class MatisseLogHandler extends Handler
{

    private final JTextArea area;
    private final JTextField field;

    public MatisseLogHandler ( JTextArea area, JTextField field )
    {
        this.area = area;
        this.field = field;
    }

    /**
     * Text goes straight into the components, so there is nothing buffered to flush.
     */
    @Override
    public void flush ()
    {
        //Nothing
    }

    @Override
    public void publish ( LogRecord record )
    {
        // pos ends up at the current text length, so the caret sits at the end before the append.
        int pos = 0;
        String msg = record.getMessage ();
        Level level = record.getLevel ();

        // Any message containing "processing" replaces the field text at any level; only the rest
        // reach the area, and only from INFO up.
        if (msg.contains ("processing"))
        {
            //Change the color of the field to BLUE
            field.setForeground(Color.BLUE);
            //Insert the message in the field
            field.setText(msg);
            //Repaint the field
            field.repaint();
        }
        else if (level.intValue () >= Level.INFO.intValue ())
        {
            //Get the actual end of text
            pos += area.getText ().length ();
            //Put caret to the end
            area.setCaretPosition ( pos );
            //Set the color of the text
            area.setForeground ( Color.RED );
            //Insert the message in the area
            area.append ( msg + "\n" );
            //Repaint the component
            area.repaint ();
        }
    }

    @Override
    public void close ()
    {
        //Nothing
    }

}
