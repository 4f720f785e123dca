package gaia.matisse.gui.exception;

/**
 * Shows the exception's class name and message. Details swaps in its stack trace, and Close swaps
 * the trace back out.
 */
public class ExceptionDialog extends javax.swing.JDialog {

    /** JButton to seek detail */
    private javax.swing.JButton detail;
    /** JButton to close detail */
    private javax.swing.JButton close;
    /** JScrollPane for the stack trace area */
    private javax.swing.JScrollPane jScrollPane2;
    /** The JPanel containing all the elements of the dialog */
    private javax.swing.JPanel jPanel1;
    /** The JTextArea to put the message */
    private javax.swing.JTextArea jTextArea1;
    /** The JTextArea to put the stack */
    private javax.swing.JTextArea area;
    /** The exception to treat */
    private Exception exception;

    /** Creates new form ExceptionDialog */
    public ExceptionDialog(java.awt.Frame parent, boolean modal) {
        // initComponents later calls setModal(true), so the dialog ends up modal whatever is
        // passed here.
        super(parent, modal);
        // jTextArea1 is created here, so setException only works after construction finishes.
        initComponents();
    }

    /**
     * Initialization of the components
     */
    private void initComponents() {
        //Initialize jPanel1
        jPanel1 = new javax.swing.JPanel();
        //Initalize jScrollPane1
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        //Initialize jTextArea1
        jTextArea1 = new javax.swing.JTextArea();
        //Initialize the button to see details
        detail = new javax.swing.JButton();

        //Set the default close operation of the dialog
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        //Set the title of the dialog
        setTitle("Exception Message");
        //Set the background color of the dialog
        setBackground(java.awt.Color.white);
        //Set bounds to the dialog
        setBounds(new java.awt.Rectangle(0, 0, 0, 0));
        //Set the cursor a normal one
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        //Set the icon image to null
        setIconImage(null);
        //Set modal to true
        setModal(true);
        //Set GridBagLayout to the contentPane of the dialog
        getContentPane().setLayout(new java.awt.GridBagLayout());
        //Add empty border to the JPanel
        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        //Set a prefered size to the JPanel
        jPanel1.setPreferredSize(new java.awt.Dimension(500, 300));
        //Set GridBagLayout to jPanel1
        jPanel1.setLayout(new java.awt.GridBagLayout());
        //Never show vertical scrollbar
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        //Set a width of 40 columns
        jTextArea1.setColumns(40);
        //Set not editable
        jTextArea1.setEditable(false);
        //Set 5 rows
        jTextArea1.setRows(5);
        //Set the tab size to 4 characters
        jTextArea1.setTabSize(4);
        //View the JTextArea
        jScrollPane1.setViewportView(jTextArea1);
        //Add the first scrollPane to the JPanel
        jPanel1.add(jScrollPane1, new java.awt.GridBagConstraints());
        //Set text on the details button
        detail.setText("Details");
        //Add an action listener
        detail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                detailActionPerformed(evt);
            }
        });
        //Define a new GridBagConstraints
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        //Column to 0
        gridBagConstraints.gridx = 0;
        //Rows to 2
        gridBagConstraints.gridy = 2;
        //Add this detail button to JPanel with the constraints defined above
        jPanel1.add(detail, gridBagConstraints);

        //Add this JPanel to the content Pane of the Dialog
        getContentPane().add(jPanel1, new java.awt.GridBagConstraints());
        // Sizes the dialog from the 500x300 panel. The zero bounds set earlier only leave its
        // position at the origin.
        pack();
    }

    /**
     * Treat action when the detail button is pressed
     * @param evt The event that call for the action
     */
    private void detailActionPerformed(java.awt.event.ActionEvent evt) {
        //Create the close button
        close = new javax.swing.JButton("Close");

        // Every Details click makes a new Close button and a new trace area. closeActionPerformed
        // removes them again.
        close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeActionPerformed(evt);
            }
        });
        // The trace goes in row 1, above the Close button in row 2. With no exception set, the
        // trace area stays empty. Only this exception's own frames are listed, not those of its
        // causes.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        //Remove detail JButton from jPanel1
        jPanel1.remove(detail);
        //Instanciate a new JTextArea
        area = new javax.swing.JTextArea();
        //Set 39 columns
        area.setColumns(39);
        //Set not editable
        area.setEditable(false);
        //Set 10 rows
        area.setRows(10);
        //Set the tab size to 4 characters
        area.setTabSize(4);
        //If there is an exception
        if (exception != null) {
            //Create a new "" string builder
            StringBuilder text = new StringBuilder("");
            //Get the stack trace of the exception
            StackTraceElement[] elem = exception.getStackTrace();
            //For each stackTraceElement
            for (StackTraceElement mess : elem) {
                //Add mess + \n to the text
                text.append(mess.toString()).append("\n");
            }
            //Add the text to the JTextArea
            area.setText(text.toString());
        }
        //Instanciate a ScrollPane
        jScrollPane2 = new javax.swing.JScrollPane();
        //Show the vertical scroll bar only when needed
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        //view the TextArea in the scrollPane
        jScrollPane2.setViewportView(area);
        //Add this to jPanel1
        jPanel1.add(jScrollPane2, gridBagConstraints);
        //Set new Grid Bag to 0, 2
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Close takes row 2, which Details held until it was removed above.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        //Add the close Button
        jPanel1.add(close, gridBagConstraints);
        //Update the UI
        jPanel1.updateUI();
    }

    /**
     * Treat the action when closing the details
     * @param evt The event that call for the action
     */
    private void closeActionPerformed(java.awt.event.ActionEvent evt) {
        //Create a new GridBag
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // Details comes back at row 1, not at row 2 where it was first placed.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        //Remove the close Button
        jPanel1.remove(close);
        //Remove the TextArea
        jPanel1.remove(jScrollPane2);
        //Add the detail Button
        jPanel1.add(detail, gridBagConstraints);
        //update the UI
        jPanel1.updateUI();
    }

    /**
     * Set the exception to treat
     * @param exception The exception
     */
    public void setException(Exception exception) {
        // Keep the exception
        this.exception = exception;
        //Print the exception into the JTextArea
        jTextArea1.setText(exception.getClass().getName() + " : " + exception.getMessage());
        //Update the UI of the JTextArea
        jTextArea1.updateUI();
    }
}
