package gaia.matisse.gui.exception;

import java.awt.Component;
import java.awt.Frame;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

/**
 * Opens an ExceptionDialog for an exception, over the frame of a parent component when one is
 * given.
 */
public class ExceptionWindow {

    /**
     * Show the exception in a modal dialog
     * @param e the exception to show
     */
    public static void show(Exception e) {
        show(null, e);
    }

    /**
     * Show the exception in a modal dialog over the parent's frame
     * @param parent a component of the frame, or null
     * @param e the exception to show; for an ExecutionException its cause is shown
     */
    public static void show(Component parent, Exception e) {
        if (e instanceof ExecutionException && e.getCause() instanceof Exception) {
            e = (Exception) e.getCause();
        }
        Frame frame = parent == null ? null : JOptionPane.getFrameForComponent(parent);
        ExceptionDialog dialog = new ExceptionDialog(frame, true);
        dialog.setException(e);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
}
