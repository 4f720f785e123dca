/*
 * Drives the Swing window of gaia.matisse.gui.Matisse end to end. Each test writes a synthetic
 * data set and a property file into a temporary directory, opens the window on the event thread,
 * clicks its buttons and fills its file choosers, then polls the component tree until the expected
 * table, dialog or file appears. onEdt and waitFor run every lookup on the event dispatch thread
 * and retry it every 100 ms, while find and button walk the component tree depth first. Clicks are
 * queued with invokeLater, so a modal dialog they open does not block the test thread, which then
 * reaches that dialog through dialogWith. After each test every window is disposed.
 */
package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaia.matisse.gui.exception.ExceptionDialog;
import gaia.matisse.gui.plot.Parameters;
import gaia.matisse.gui.plot.SpectraPlot;
import gaia.matisse.gui.table.FinalApsTableModel;
import gaia.matisse.io.Path;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.util.FitsStoredSpectrum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.starlink.ttools.plot2.task.PlotDisplay;

/** The window of -gui, driven through its own buttons and fields under a display (Xvfb). */
class GuiTest {

    /**
     * A fresh directory for each test, holding the synthetic data, the property file and every
     * file the window writes.
     */
    @TempDir
    File dir;

    /**
     * Assigned on the event thread inside open and read by the helpers and the tests afterwards.
     */
    gaia.matisse.gui.Matisse gui;

    /**
     * Stores the properties as matisse.properties in dir and builds the window; invokeAndWait
     * makes gui set before this returns.
     */
    gaia.matisse.gui.Matisse open(Properties p) throws Exception {
        String props = SyntheticData.store(dir, p);
        SwingUtilities.invokeAndWait(() -> gui = new gaia.matisse.gui.Matisse(props));
        return gui;
    }

    @AfterEach
    void close() throws Exception {
        // Disposes of dialogs as well as the main window, including any left open by a failed
        // test; lookups through dialogWith keep only showing windows, so disposed ones are not
        // found again.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * Tries up to 300 times at 100 ms, about 30 s, and accepts a result that is neither null nor
     * Boolean.FALSE, so a Boolean condition can be polled: false retries and true passes. An
     * exception thrown by found is not retried but propagates at once. On timeout a screenshot
     * named timeout is taken before the AssertionError.
     */
    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 300; i++) {
            T t = onEdt(found);
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        screenshot("timeout");
        throw new AssertionError("not found in time");
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait cannot be called from the event thread itself, so the call then runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        // One-element arrays carry the result and any exception, runtime ones included, out of the
        // lambda, so the exception is rethrown on the calling thread instead of being lost on the
        // event thread.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** The first component of the type under root, depth first, that matches. */
    static <T> T find(Component root, Class<T> type, Predicate<T> match) {
        // The root itself is tested first, and match is only applied to components of the type;
        // null means nothing in the subtree matched.
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T t = find(c, type, match);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A showing dialog holding a component of the type. */
    static <T> T dialogWith(Class<T> type) throws Exception {
        // Searches every showing window, the main one included, in Window.getWindows order, and
        // returns the first component of the type found.
        return waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .map(w -> find(w, type, t -> true)).filter(t -> t != null).findFirst().orElse(null));
    }

    Component tab(String title) throws Exception {
        return onEdt(() -> {
            // Uses the first tabbed pane found depth first; selecting the tab shows its content in
            // screenshots, and the returned content narrows later searches to that tab.
            JTabbedPane tabs = find(gui, JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return tabs.getComponentAt(tabs.indexOfTab(title));
        });
    }

    static AbstractButton button(Component root, String text) {
        // Matches the exact button text and gives null when there is none, which click then
        // reports through assertNotNull.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    static void click(AbstractButton button) {
        assertNotNull(button);
        // doClick is only queued, so the caller returns before the click is handled and must wait
        // for its effect, usually through dialogWith or waitFor.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Picks the file in the chooser that the last click opened. */
    static void choose(File file) throws Exception {
        JFileChooser chooser = dialogWith(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            // approveSelection closes the chooser as if its approve button were pressed, which
            // lets the window act on the chosen file.
            chooser.approveSelection();
            return null;
        });
    }

    /** Leaves a picture of the screen in target/screens, to be looked at. */
    static void screenshot(String name) throws Exception {
        // The pause gives queued painting time to finish; the capture always covers the fixed 1400
        // by 1000 region at the screen origin.
        Thread.sleep(500);
        new File("target/screens").mkdirs();
        ImageIO.write(new Robot().createScreenCapture(new Rectangle(0, 0, 1400, 1000)), "png",
                new File("target/screens/" + name + ".png"));
    }

    JTable resultsTable() throws Exception {
        // The results table is recognised by its two rows, one per star in SyntheticData.STARS,
        // and a Teff column at index 1; polling waits until a run has filled it.
        return waitFor(() -> find(gui, JTable.class, t -> t.getRowCount() == 2 && t.getColumnName(1).equals("Teff")));
    }

    @Test
    void windowOpensWithThePropertyFileValues() throws Exception {
        open(SyntheticData.write(dir, SyntheticData.STARS, false));
        screenshot("start");
        assertTrue(onEdt(() -> find(gui, JTextField.class, f -> f.getText().equals(dir.getPath())) != null));
        assertTrue(onEdt(() -> find(gui, JTextField.class, f -> f.getText().equals("results.txt")) != null));
        // The MATISSE1 mode written by SyntheticData must select the Matisse 1 button, and the
        // algorithm combo, told apart by its six items, must show Matisse.
        assertTrue(onEdt(() -> button(gui, "Matisse 1").isSelected()));
        assertEquals("Matisse", onEdt(() -> find(tab("Algorithm"), JComboBox.class, c -> c.getItemCount() == 6).getSelectedItem()));
    }

    @Test
    void savedPropertiesLoadBack() throws Exception {
        open(SyntheticData.write(dir, SyntheticData.STARS, false));
        File saved = new File(dir, "saved.properties");
        click(button(gui, "Save Properties"));
        choose(saved);
        // Saving ends with a message dialog; its OK has to be pressed before the file is checked.
        click(button(dialogWith(JOptionPane.class), "OK"));
        assertTrue(Files.readAllLines(saved.toPath()).contains("gaia.matisse.OutputFile=results.txt"));

        JTextField output = onEdt(() -> find(gui, JTextField.class, f -> f.getText().equals("results.txt")));
        onEdt(() -> {
            output.setText("other.txt");
            return null;
        });
        click(button(gui, "Load Properties"));
        choose(saved);
        // Loading is handled on the event thread after the chooser closes, so the restored output
        // name is polled for.
        waitFor(() -> output.getText().equals("results.txt"));
        assertTrue(onEdt(() -> button(gui, "Matisse 1").isSelected()));
    }

    @Test
    void settingsTabsStorePathsThatTheRunFinds() throws Exception {
        // The spectra subdirectory and grid file start out wrong, so the run at the end only works
        // if the choosers in the tabs replaced them.
        Properties p = SyntheticData.write(dir, SyntheticData.STARS, false);
        p.setProperty("gaia.matisse.spectra_subdir", "elsewhere");
        p.setProperty("gaia.matisse.grid_parameters_filename", "missing.txt");
        open(p);
        click(button(tab("Spectra"), "Modify"));
        choose(new File(dir, "spectra"));
        click(button(tab("Grid"), "Choose"));
        choose(new File(dir, "grid/grid.txt"));
        click(button(tab("Photometry"), "Modify"));
        choose(new File(dir, "spectra"));
        click(button(tab("A Functions"), "Modify"));
        choose(new File(dir, "coeff"));
        screenshot("photometry");
        onEdt(() -> {
            find(tab("Algorithm"), JComboBox.class, c -> c.getItemCount() == 6).setSelectedItem("Degas");
            return null;
        });
        screenshot("algorithm");
        Properties set = gui.getProperties();
        // The stored values are the names relative to the data directory, for example spectra
        // rather than the full path under dir.
        assertEquals("spectra", set.getProperty("gaia.matisse.spectra_subdir"));
        assertEquals("grid.txt", set.getProperty("gaia.matisse.grid_parameters_filename"));
        assertEquals("spectra", set.getProperty("gaia.matisse.photometry_subdir"));
        assertEquals("coeff", set.getProperty("matisse.data.CoeffRegr_A_dir"));
        assertEquals("Degas", set.getProperty("gaia.matisse.algorithm"));

        click(button(tab("Main"), "Execute"));
        JTable table = resultsTable();
        // The table shows numbers with a thousands separator, so 4500 appears as 4,500; this row
        // comes from the Degas run.
        assertEquals("4,500", onEdt(() -> table.getValueAt(0, 1)));
    }

    @Test
    void executeShowsTheResultsTheirPlotsAndSavesThem() throws Exception {
        open(SyntheticData.write(dir, SyntheticData.STARS, false));
        click(button(gui, "Execute"));
        JTable table = resultsTable();
        screenshot("results");
        // These are the Teff values of the two synthetic stars, 4730 and 5210, recovered by the
        // run.
        assertEquals("4,730", onEdt(() -> table.getValueAt(0, 1)));
        assertEquals("5,210", onEdt(() -> table.getValueAt(1, 1)));
        JTable stats = onEdt(() -> find(gui, JTable.class, t -> t.getRowCount() == 2 && "mean".equals(t.getValueAt(0, 0))));
        // The statistics table's mean row holds their average: (4730 + 5210) / 2 = 4970.
        assertEquals("4,970", onEdt(() -> stats.getValueAt(0, 1)));
        assertTrue(onEdt(() -> find(gui, JTextArea.class, a -> a.getText().contains("end of parameters extraction")) != null));
        assertTrue(onEdt(() -> find(gui, JTextField.class, f -> f.getText().contains("processing spectrum id : 1")) != null));

        // Clicking a cell of each plot column must open its plot dialog, which is then closed
        // before the next column.
        for (String column : new String[] {"Spectra Plot", "Params Evolutions"}) {
            int c = onEdt(() -> table.getColumnModel().getColumnIndex(column));
            // A MOUSE_CLICKED event at the cell centre is dispatched instead of a real click; it
            // is queued because the dialog it opens may be modal.
            SwingUtilities.invokeLater(() -> {
                Rectangle cell = table.getCellRect(0, c, true);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false));
            });
            Component plot = column.equals("Spectra Plot") ? dialogWith(SpectraPlot.class) : dialogWith(Parameters.class);
            screenshot(column.equals("Spectra Plot") ? "spectra-plot" : "evolutions");
            onEdt(() -> {
                SwingUtilities.getWindowAncestor(plot).dispose();
                return null;
            });
        }

        File saved = new File(dir, "saved-results.txt");
        click(button(gui, "Save"));
        choose(saved);
        // Polls until the file exists and has its five lines, because saving finishes on the event
        // thread.
        waitFor(() -> saved.exists() && Files.readAllLines(saved.toPath()).size() == 5);
        click(button(gui, "Close"));
        // Close has to remove every table from the window.
        waitFor(() -> find(gui, JTable.class, t -> true) == null);
    }

    @Test
    void diagramsShowEachPlotWithItsOptions() throws Exception {
        open(AbundancesTest.write(dir, SyntheticData.STARS, 0, false));
        Component diagrams = tab("Diagrams");
        // Before any run there is nothing to plot.
        onEdt(() -> {
            // Choosing a diagram before any run must not stop the tab from working afterwards.
            find(diagrams, JComboBox.class, c -> true).setSelectedIndex(1);
            return null;
        });
        click(button(gui, "Execute"));
        resultsTable();
        for (String option : new String[] {"Errors", "id label", "add chi2 level"}) {
            onEdt(() -> {
                // These toggles are clicked directly on the event thread, so each one has taken
                // effect before the next.
                button(diagrams, option).doClick();
                return null;
            });
        }
        JComboBox<?> combo = onEdt(() -> find(diagrams, JComboBox.class, c -> true));
        for (int i = 1; i < 5; i++) {
            int index = i;
            onEdt(() -> {
                combo.setSelectedIndex(index);
                return null;
            });
            // A failed plot shows its message in a text field instead.
            Component plot = onEdt(() -> find(diagrams, Component.class, c -> c instanceof PlotDisplay || c instanceof JTextField));
            // The found component is printed on failure, which shows the text field's message.
            assertTrue(plot instanceof PlotDisplay, String.valueOf(plot));
            screenshot("diagram-" + i);
        }
    }

    @Test
    void retriesWithoutAChi2StillFillTheResultsTable() {
        // Builds the table models without a window, from two results that share one parameter set,
        // and checks both constructors the same way.
        StellarParametersSet<ThetaType> set = new StellarParametersSet<>(ThetaType.class);
        for (ThetaType type : ThetaType.values()) {
            set.put(type, new StellarParameter(1, 0));
        }
        LinkedHashMap<Integer, Vector<FinalAps>> result = new LinkedHashMap<>();
        result.put(0, new Vector<>(Arrays.asList(new FinalAps(set, 1), new FinalAps(set, 2))));
        FinalApsTableModel plain = new FinalApsTableModel(result, null, false);
        FinalApsTableModel full = new FinalApsTableModel(result, new LinkedHashMap<>(), new LinkedHashMap<>(), null, false);
        for (FinalApsTableModel model : new FinalApsTableModel[] {plain, full}) {
            assertEquals("Teff", model.getColumnName(1));
            // Column 10 of the first row is shown as Not computed.
            assertEquals("Not computed", model.getValueAt(0, 10));
        }
    }

    @Test
    void chosenPathsOutsideTheDataDirectoryClimbFromTheirCommonFolder() {
        assertEquals("c/f", Path.relativeOf("/a/b", "/a/b/c/f"));
        // Paths are compared by folders, not by characters: /a/bc shares only /a with /a/b, so the
        // path climbs one level to /a and then goes down into bc.
        assertEquals("../bc/f", Path.relativeOf("/a/b", "/a/bc/f"));
        // Here /a/bx and /a/by share only /a, so the result again climbs one level.
        assertEquals("../by/f", Path.relativeOf("/a/bx", "/a/by/f"));
    }

    @Test
    void interpolationTabWritesTheSpectra() throws Exception {
        open(SyntheticData.write(dir, SyntheticData.STARS, false));
        File params = new File(dir, "params.txt");
        // Each line is an id followed by Teff, logg, [M/H] and [alpha/Fe], the same values as
        // SyntheticData.STARS.
        SyntheticData.writeLines(params, Arrays.asList("0 4730 2.6 -0.37 0.13", "1 5210 3.4 0.21 0.27"));
        File out = new File(dir, "interpolated.fits");
        Component interpolation = tab("Interpolation");
        AbstractButton parameters = button(interpolation, "Modify");
        click(parameters);
        choose(params);
        // The tab has two Modify buttons; the first picks the parameter list, and the other one
        // picks the output file.
        click(find(interpolation, AbstractButton.class, b -> b.getText().equals("Modify") && b != parameters));
        choose(out);
        screenshot("interpolation");
        click(button(interpolation, "Compute"));
        // Compute writes the spectra and a .param file next to them; both are polled for, since
        // the work finishes off the test thread.
        waitFor(() -> out.exists() && new File(dir, "interpolated.fits.param").exists());
        assertEquals(2, new FitsStoredSpectrum(out, true).getSize());
    }

    @Test
    void aFailedRunOpensTheExceptionDialogWithItsDetails() throws Exception {
        Properties p = SyntheticData.write(dir, SyntheticData.STARS, false);
        // A grid file that does not exist makes the run fail and open the exception dialog.
        p.setProperty("gaia.matisse.grid_parameters_filename", "missing.txt");
        open(p);
        click(button(gui, "Execute"));
        // The exception dialog is itself a window, so it is looked up directly among the showing
        // windows and not through dialogWith.
        ExceptionDialog dialog = waitFor(() -> (ExceptionDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof ExceptionDialog && w.isShowing()).findFirst().orElse(null));
        assertTrue(onEdt(() -> find(dialog, JTextArea.class, a -> a.getText().contains("missing.txt")) != null));
        click(button(dialog, "Details"));
        // Details reveals the stack trace, which has to include the frame of
        // gaia.matisse.Matisse.run.
        waitFor(() -> find(dialog, JTextArea.class, a -> a.getText().contains("gaia.matisse.Matisse.run")) != null);
        screenshot("exception");
    }
}
