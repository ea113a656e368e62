package ixlevia.mobookpacker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/** main frame of GarvaDorPacker application.
 */
public class MainFrame extends JFrame implements ActionListener {
    private JFileChooser jfcCoverImage = new JFileChooser(".");
    private JFileChooser jfcTargetPath = new JFileChooser(".");
    private JFileChooser jfcBook = new JFileChooser(".");

    private GridBagLayout gbly = new GridBagLayout();
    /** general constraints used in all components, component specific constraints
     * are set only if general are not good enough.
     */
    private GridBagConstraints cnstr = new GridBagConstraints();

    private JButton jbtnHelp = new JButton("help");

    private JLabel jlblMidletName = new JLabel("Midlet (book) name: ");
    private JTextField jtfMidletName = new JTextField();

    private JLabel jlblCoverPath = new JLabel("Choose cover image (png): ");
    private JTextField jtfCoverPath = new JTextField("");
    private JButton jbtnCoverPath = new JButton("set");

    private JLabel jlblMidletFilesPath = new JLabel("Choose target dir: ");
    /**
     * new File("") resolves to the current working directory.
     */
    private JTextField jtfMidletFilesPath = new JTextField(new File("").getAbsolutePath());
    private JButton jbtnMidletFilesPath = new JButton("set");

    private JLabel jlblBookPath = new JLabel("Choose book txt file: ");
    private JTextField jtfBookPath = new JTextField(new File("").getAbsolutePath());
    private JButton jbtnBookPath = new JButton("set");

    private JLabel jlblBookEncoding = new JLabel("Choose book encoding: ");
    private JTextField jtfBookEncoding = new JTextField("");

    private JLabel jlblAutosave = new JLabel("Autosave book (minutes): ");
    private JTextField jtfAutosave = new JTextField("10");

    private JCheckBox jchbMax1Blank = new JCheckBox("Max 1 blank line", false);
    private JCheckBox jchbSkipSingleNewline = new JCheckBox("Skip single new line chars", false);

    private JCheckBox jchbCreateJadFiles = new JCheckBox("Create jad files", false);
    private JLabel jlblMaxJarFileSize = new JLabel("Max jar file size:");
    private JTextField jtfMaxJarFileSize = new JTextField("64",10);
    private JComboBox jcbMaxJarFileSizeUnits = new JComboBox(new String[] {"B", "KB", "MB"});
    private JCheckBox jchbSplitJarJadFiles = new JCheckBox("Split jar/jad files", false);

    private JButton jbtnCreate = new JButton("create MIDlet");

    private static final String VERSION = "2.8";
    private static final String strHelp = "" +
    "GarvaDorPacker ver. " + VERSION + "\n\n" +
    "This program is used to make book viewable on mobile devices supporting J2ME MIDP 1.0.\n" +
    "It packs your plain txt file with GarvaDor MIDlet which can be uploaded to mobile device\n"+
    "as any other mobile java application.\n\n" +
    "USAGE:\n" +
    "1. (Optional) Set name which will be used for packed MIDlet (if empty, text file name will be used).\n" +
    "2. Choose target dir where to put jad and jar files.\n" +
    "3. Choose plain txt file which will be displayed in MIDlet\n" +
    "(or use /path/to/dir/*.suffix notation to create more books).\n" +
    "4. (Optional) Choose book cover image (png format!).\n" +
    "5. (Optional) Enter book encoding (UTF-8,..). Text file which is packed have to be\n" +
    "   saved in entered encoding and mobile device have to support same encoding.\n" +
    "   If mobile device doesn't support this encoding it will read text file using it's\n" +
    "   default encoding.\n" +
    "6. (Optional) Enter book autosave value in minutes to ensure reading position and\n" +
    "   other book settings are saved in case of unexpected turn off of mobile device.\n" +
    "   Value of '0' or empty field ('') turns off autosave feature.\n" +
    "7. Press 'create MIDlet' button to create jad and jar files in target dir.\n" +
    "8. (Optional) If you selected \"Split jar/jad files\" checkbox and windows with text are shown,\n" +
    "   set text cursor to positions where you want to split files.\n\n"+
    "OPTIONS:\n" +
    "First option enables you to convert multiple blank lines in text to single blank line.\n" +
    "Second option enables you to convert all single newline chars in text to space chars\n" +
    "(because text lines are any way reformated to fit on small screen of mobile device).\n" +
    "Third option enables you to create book jad file (by default only jar file is created).\n" +
    "Fourth option enables you to split book in more than one file automaticaly to avoid\n" +
    "problems with maximum jar files limit on your mobile phone.\n\n" +
    "LICENCE:\n" +
    "GarvaDor and GarvaDorPacker can be used on any number of devices (mobile and pc) but is\n" +
    "distributed on an 'AS IS' basis, WITHOUT WARRANTY OF ANY KIND,\n" +
    "either express or implied.\n\n" +
    "You can change them or use them inside your own programs, but in that case text with\n" +
    "note about usage of GarvaDor and/or GarvaDorPacker and name of their author have to be\n" +
    "easily reachable from within new programs.\n\n" +
    "Copyright (C) Sam Example 2010, all Rights Reserved.";
    /** approximate size in bytes of a jar file with an empty book (about 32 KB with the shipped
     * template), with room for the split tolerance and some text */
    private static final long EMPTY_BOOK_SIZE = 36000;

    public MainFrame() {
        super("GarvaDorPacker");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(new Dimension(600, 410));

        // Enter in any field runs create MIDlet.
        getRootPane().setDefaultButton(jbtnCreate);

        jfcCoverImage.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfcTargetPath.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfcBook.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfcCoverImage.setAcceptAllFileFilterUsed(false);
        jfcCoverImage.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories are accepted so the chooser can still navigate. The name check has
                // no dot, so any name ending in "png" matches.
                if(f.isDirectory() || f.getName().toLowerCase().endsWith("png")) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return "PNG Image files";
            }
        });

        jbtnCreate.addActionListener(this);

        jbtnCoverPath.addActionListener(this);

        jbtnMidletFilesPath.addActionListener(this);

        jbtnBookPath.addActionListener(this);

        jbtnHelp.addActionListener(this);
        
        jchbSplitJarJadFiles.addActionListener(this);

        // KB is the default unit, so the default size 64 means 64 KB.
        jcbMaxJarFileSizeUnits.setSelectedIndex(1);

        getContentPane().setLayout(gbly);

        jtfMidletName.setPreferredSize(new Dimension(240, 21));
        jtfCoverPath.setPreferredSize(new Dimension(240, 21));
        jtfMidletFilesPath.setPreferredSize(new Dimension(240, 21));
        jtfBookPath.setPreferredSize(new Dimension(240, 21));
        jtfBookEncoding.setPreferredSize(new Dimension(120, 21));
        jtfAutosave.setPreferredSize(new Dimension(120, 21));
        jbtnCoverPath.setPreferredSize(new Dimension(70, 21));
        jbtnMidletFilesPath.setPreferredSize(new Dimension(70, 21));
        jbtnBookPath.setPreferredSize(new Dimension(70, 21));
        jbtnHelp.setPreferredSize(new Dimension(70, 21));

        // cnstr is shared and changed in place, so every setting carries over to later components
        // until reset. gridwidth and insets must be set back after each special case.
        cnstr.fill = GridBagConstraints.BOTH;
        cnstr.anchor = GridBagConstraints.LINE_END;
        cnstr.insets.bottom = 20;
        cnstr.gridx = 3;
        cnstr.gridy = 0;
        addComponent(jbtnHelp, cnstr);
        cnstr.insets.bottom = 0;
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblMidletName, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 2;
        addComponent(jtfMidletName, cnstr);
        cnstr.gridwidth = 1;
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblCoverPath, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 2;
        addComponent(jtfCoverPath, cnstr);
        cnstr.gridwidth = 1;
        cnstr.gridx = 3;
        addComponent(jbtnCoverPath, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblMidletFilesPath, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 2;
        addComponent(jtfMidletFilesPath, cnstr);
        cnstr.gridwidth = 1;
        cnstr.gridx = 3;
        addComponent(jbtnMidletFilesPath, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblBookPath, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 2;
        addComponent(jtfBookPath, cnstr);
        cnstr.gridwidth = 1;
        cnstr.gridx = 3;
        addComponent(jbtnBookPath, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblBookEncoding, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 1;
        addComponent(jtfBookEncoding, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblAutosave, cnstr);
        cnstr.gridx = 1;
        cnstr.gridwidth = 1;
        addComponent(jtfAutosave, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        cnstr.gridwidth = 4;
        addComponent(jchbMax1Blank, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jchbSkipSingleNewline, cnstr);
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jchbCreateJadFiles, cnstr);
        cnstr.gridwidth = 1;
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jlblMaxJarFileSize, cnstr);
        cnstr.gridx = 1;
        addComponent(jtfMaxJarFileSize, cnstr);
        cnstr.gridx = 2;
        addComponent(jcbMaxJarFileSizeUnits, cnstr);
        cnstr.gridx = 3;
        addComponent(jchbSplitJarJadFiles, cnstr);
        cnstr.gridwidth = 4;
        cnstr.insets.top = 20;
        cnstr.gridx = 0;
        cnstr.gridy++;
        addComponent(jbtnCreate, cnstr);
        
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Events are told apart by source object identity, so each listened component needs its
        // own branch.
        if(ae.getSource() == jbtnCreate) {
            createMidletBook();
        } else if(ae.getSource() == jbtnCoverPath) {
            int result = jfcCoverImage.showOpenDialog(this);
            if(result == JFileChooser.APPROVE_OPTION) {
                File f = jfcCoverImage.getSelectedFile();
                jtfCoverPath.setText(f.getAbsolutePath());
            }
        } else if(ae.getSource() == jbtnMidletFilesPath) {
            int result = jfcTargetPath.showOpenDialog(this);
            if(result == JFileChooser.APPROVE_OPTION) {
                File f = jfcTargetPath.getSelectedFile();
                jtfMidletFilesPath.setText(f.getAbsolutePath());
            }
        } else if(ae.getSource() == jbtnBookPath) {
            int result = jfcBook.showOpenDialog(this);
            if(result == JFileChooser.APPROVE_OPTION) {
                File f = jfcBook.getSelectedFile();
                jtfBookPath.setText(f.getAbsolutePath());
            }
        } else if(ae.getSource() == jbtnHelp) {
            JOptionPane.showMessageDialog(this, strHelp, "About", JOptionPane.INFORMATION_MESSAGE);
        } else if(ae.getSource() == jchbSplitJarJadFiles) {
            enableSplit(jchbSplitJarJadFiles.isSelected());
        }
    }

    private void enableSplit(boolean enable) {
        // Also sets the checkbox, so passing false from createMidletBook unchecks it while
        // disabling the size fields.
        jchbSplitJarJadFiles.setSelected(enable);
        jlblMaxJarFileSize.setEnabled(enable);
        jtfMaxJarFileSize.setEnabled(enable);
        jcbMaxJarFileSizeUnits.setEnabled(enable);
    }

    /**
     * Packs one book. Cover and split size are read from the form on every call, so in
     * multi-book mode they apply to every book. The name applies only to a single book.
     */
    private void createMidletBook(final File fTargetDir, File fBook, boolean showFinishedMessage) {
        String strCoverPath = jtfCoverPath.getText();
        if((strCoverPath != null) && (strCoverPath.length() > 0)) {
            File fCover = new File(jtfCoverPath.getText());
            // The cover is used only if it names an existing file ending in "png". Otherwise it is
            // left out but packing continues.
            if(fCover.exists() && fCover.isFile() && fCover.getName().toLowerCase().endsWith("png")) {
            } else {
                strCoverPath = null;
                JOptionPane.showMessageDialog(this, "wrong cover file path,"
                    + " skipping cover file!");
            }
        }
        String name = jtfMidletName.getText();
        // An empty name, or any name in multi-book mode (no message per book), falls back to the
        // book file name without its last extension, e.g. "novel.txt" gives "novel".
        if(name.length() == 0 || !showFinishedMessage) {
            name = fBook.getName();
            int idxDot = name.lastIndexOf('.');
            if(idxDot != -1) {
                name = name.substring(0, idxDot);
            }
        }
        long splitSize = 0;
        if(jchbSplitJarJadFiles.isSelected()) {
            String strSplitSize = jtfMaxJarFileSize.getText();
            try {
                splitSize = Long.parseLong(strSplitSize);
                // Index 0 (B) leaves the value as is; 64 with KB gives 65536 B.
                switch (jcbMaxJarFileSizeUnits.getSelectedIndex()) {
                    case 1:
                        splitSize *= 1024;
                        break;
                    case 2:
                        splitSize *= 1024*1024;
                        break;
                }
                // An empty book already takes about EMPTY_BOOK_SIZE bytes, so a limit up to it
                // leaves no room for text. This check also keeps the divisor of the split estimate
                // positive.
                if(splitSize <= EMPTY_BOOK_SIZE) {
                    splitSize = 0;
                    enableSplit(false);
                    JOptionPane.showMessageDialog(this, "Maximum jar file size have to be"
                        + " at least " + EMPTY_BOOK_SIZE + " B!\nDisabling splitting.");
                }
            } catch(NumberFormatException nfe) {
                // On a non-number splitSize stays 0, so the book is packed unsplit, as with a
                // limit that is too small.
                nfe.printStackTrace();
                enableSplit(false);
                JOptionPane.showMessageDialog(this, "Maximum jar file size have to be"
                    + " a number!\nDisabling splitting.");
            }
        }
        createMidlet(fTargetDir.getAbsolutePath(), fBook.getAbsolutePath(), strCoverPath, name, splitSize, showFinishedMessage);
    }

    private void createMidletBook() {
        File fTargetDir = new File(jtfMidletFilesPath.getText());
        // The target directory must already exist; nothing is created here.
        if(fTargetDir.exists() && fTargetDir.isDirectory()) {
        } else {
            JOptionPane.showMessageDialog(this, "please select target directory!");
            return;
        }

        File fBook = new File(jtfBookPath.getText());
        if(fBook.exists() && fBook.isFile()) {
            createMidletBook(fTargetDir, fBook, true);
        } else if(fBook.getName().contains("*.")) {
            // pack every file in the parent directory that ends with the given suffix
            String booksDir = fBook.getAbsolutePath();
            String suffix = booksDir.substring(booksDir.indexOf("*.")+1);
            booksDir = booksDir.substring(0, booksDir.lastIndexOf(File.separatorChar));
            File fBooksDir = new File(booksDir);
            if(fBooksDir.exists() && fBooksDir.isDirectory()) {
                File[] files = fBooksDir.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        // suffix is read inside the anonymous class, so it must stay effectively
                        // final.
                        if(name.endsWith(suffix)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                int result = JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to create books from files:\n"+fBook.getAbsolutePath());
                if(result == JOptionPane.YES_OPTION) {
                    // Sorted so books are created in path order.
                    Arrays.sort(files);
                    for(int i=0; i<files.length; i++) {
                        // Per-book messages are off; one message is shown after the last book.
                        createMidletBook(fTargetDir, files[i], false);
                    }
                    JOptionPane.showMessageDialog(this, "Finnished!");
                } else {
                    return;
                }
            } else {
                JOptionPane.showMessageDialog(this, "please select directory which contains multiple text files to pack!");
            }
        } else {
            JOptionPane.showMessageDialog(this, "please select text file to pack!");
        }
    }

    /** This method creates jad/jar files from items. If splitSize is 0, no splitting of jar/jad files
     * will be done.
     * @param targetDirPath path to which jad/jar files are made
     * @param bookPath path to text book which is packed inside
     * @param coverPath path to cover image of the book
     * @param bookName name of the book
     * @param splitSize size in bytes which is used to split book in more jar/jad files,
     * or 0 if no splitting is needed
     * @param showFinishedMessage whether to show a message when done
     */
        private void createMidlet(String targetDirPath, String bookPath, String coverPath, String bookName,
                long splitSize, boolean showFinishedMessage) {
        try {
            if(splitSize == 0) {
                // No split: one unnumbered jar covering the whole book.
                createMidlet(targetDirPath, bookPath, coverPath, bookName, 0, 0, 0);
            } else {
                long TOLERANCE = 1024; //1KB
                long REZ_INC = 512; //512B
                long jarSize = createMidlet(targetDirPath, bookPath, coverPath, bookName, 0, 0, 0);
                if(jarSize > splitSize) {
                    // Once splitting is needed, the unnumbered jar/jad from the trial build is
                    // removed; parts are numbered from 1.
                    deleteJadJarFiles(targetDirPath, bookName, 0);
                    long txtFileSize = new File(bookPath).length();
                    int fileNo = 1;
                    long txtStartByte = 0;
                    // Estimates the first part's text length by scaling the book to the room left
                    // above the empty-jar overhead. For example, a 200000 B book, a 100000 B trial
                    // jar and a 65536 B limit give 200000*(65536-36000)/(100000-36000) = 92300 B
                    // of text. The divisor is positive because jarSize > splitSize >
                    // EMPTY_BOOK_SIZE.
                    long newTextSize = txtFileSize * (splitSize - EMPTY_BOOK_SIZE) / (jarSize - EMPTY_BOOK_SIZE);
                    long txtLengthBytes = txtStartByte + newTextSize;
                    boolean finnished = false;
                    // Each pass rebuilds the current numbered part at the current length. If it is
                    // too big it shrinks by 1 KB. If it is within 1 KB under the limit, the user
                    // picks the split point. If it is clearly under with text still left, it grows
                    // by 512 B. Otherwise the last part is done.
                    while(!finnished) {
                        jarSize = createMidlet(targetDirPath, bookPath, coverPath, bookName, fileNo, txtStartByte, txtLengthBytes);
                        if(jarSize > splitSize) {
                            txtLengthBytes -= 1024;
                        } else if((jarSize + TOLERANCE) >= splitSize) {
                            // let the user choose the split position inside the current part
                            StringBuffer sb = new StringBuffer();
                            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(bookPath));
                            bis.skip(txtStartByte);
                            int ch = bis.read();
                            // Each byte becomes one char, so the caret position in the split frame
                            // is also a byte offset from txtStartByte.
                            long count = 1;
                            while((ch != -1) && (count < txtLengthBytes)) {
                                sb.append((char)ch);
                                ch = bis.read();
                                count++;
                            }
                            bis.close();
                            final SplitPositionFrame frame = new SplitPositionFrame(this);
                            frame.setText(sb.toString());
                            frame.setVisible(true);
                            int caretPos = frame.getCaretPosition();
                            // Rebuilds the current part so it ends exactly at the chosen position.
                            createMidlet(targetDirPath, bookPath, coverPath, bookName, fileNo, txtStartByte, caretPos);
                            // The next part starts right after the chosen position and reuses
                            // txtLengthBytes as its first guess.
                            txtStartByte = txtStartByte + caretPos;
                            fileNo++;
                            // no further part once the chosen position reaches the end of the book
                            finnished = txtStartByte >= txtFileSize;
                        } else if(((jarSize + TOLERANCE) < splitSize) && ((txtStartByte + txtLengthBytes) < txtFileSize)) {
                            txtLengthBytes += REZ_INC;
                        } else {
                            finnished = true;
                        }
                    }
                }
            }
            System.out.println("created midlet(s) from "+bookPath);
            if(showFinishedMessage) JOptionPane.showMessageDialog(this, "Finnished!");
        } catch(IOException ioe) {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(this, ioe.getMessage());
        }
    }

    private String createJarPath(String targetDirPath, String bookName, int fileNo) {
        return createJadJarPathBase(targetDirPath, bookName, fileNo)+".jar";
    }

    private String createJadPath(String targetDirPath, String bookName, int fileNo) {
        return createJadJarPathBase(targetDirPath, bookName, fileNo)+".jad";
    }

    /**
     * @param targetDirPath path in witch jar/jad files will be put
     * @param bookName name of book
     * @param fileNo number appended to the book name, 0 for none
     */
    private String createJadJarPathBase(String targetDirPath, String bookName, int fileNo) {
        String noSuffix = "";
        // Dir "/out", book "novel" and fileNo 2 give "/out/novel2"; fileNo 0 gives "/out/novel".
        if(fileNo != 0) noSuffix = String.valueOf(fileNo);
        return targetDirPath+File.separator+bookName+noSuffix;
    }

    private void deleteJadJarFiles(String targetDirPath, String bookName, int fileNo) {
        new File(createJadPath(targetDirPath, bookName, fileNo)).delete();
        new File(createJarPath(targetDirPath, bookName, fileNo)).delete();
    }

    /**
     * @param jarNo number of jar file to create
     * @param txtStartByte default is 0, can be changed if more jar files needed
     * @param txtLengthBytes default is 0 (up to the end of book), can be changed if more jar files needed
     * @return size of created jar archive in bytes
     */
    private long createMidlet(String targetDirPath, String bookPath, String coverPath, String bookName,
        int jarNo, long txtStartByte, long txtLengthBytes) throws IOException {
        //create jar file
        long jarFileSize = 0;
        String jarPath = createJarPath(targetDirPath, bookName, jarNo);
        String jadPath = createJadPath(targetDirPath, bookName, jarNo);
        FileOutputStream fos = new FileOutputStream(jarPath);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        ZipOutputStream zos = new ZipOutputStream(bos);
        // The template is GarvaDor.jar on the classpath, opened afresh for each jar built.
        ZipInputStream zis = new ZipInputStream(getClass().getClassLoader().getResourceAsStream("GarvaDor.jar"));
        // book.txt is written first and closed before the template entries are copied, since
        // ZipOutputStream holds one open entry at a time.
        ZipEntry zipEntryBook = new ZipEntry("book.txt");
        zos.putNextEntry(zipEntryBook);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(bookPath));
        bis.skip(txtStartByte);
        int cntNewline = 0;
        boolean max1blank = jchbMax1Blank.isSelected();
        boolean skipSingleNewline = jchbSkipSingleNewline.isSelected();
        int lastCharWritten = 0;
        boolean lastCharWasNewline = false;
        int chLast = -1;
        long charCnt = 0;
        // Mirrors exactly the bytes written to book.txt so Book-Size can be counted in characters
        // of the book encoding.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        // txtLengthBytes 0 means read to end of file. charCnt counts source bytes read, dropped
        // ones included, so part boundaries are byte offsets into the original file.
        for(ch = bis.read(); (ch != -1) && (txtLengthBytes == 0 || charCnt < txtLengthBytes); ch=bis.read(), charCnt++) {
            // -1 means write nothing. At most one byte is written per input byte, so the packed
            // text is never longer than the source range.
            int byteToWrite = -1;
            //taking rid of windoze ending
            if((ch != '\n') || (chLast != '\r')) {

            boolean newLineCurrent = false;
            // A space after a written space is dropped, collapsing runs of spaces. lastCharWritten
            // is also set by written newlines, so a space after a line break is kept.
            if(ch!=' ' || lastCharWritten!=' ') {
                if(ch=='\n' || ch=='\r') {
                    cntNewline++;
                    newLineCurrent = true;
                } else {
                    cntNewline = 0;
                }
                // cntNewline is the length of the current run of line breaks; 0 means ch is
                // ordinary text.
                if(cntNewline == 0) {

                    //points: 0,1 => 1; 2 => 0 (if skipSingleNewline)
                    if(skipSingleNewline && lastCharWasNewline) {
                        byteToWrite = ' ';
                    }
                    //point: 2 (if skipSingleNewline)
                    if(skipSingleNewline && lastCharWasNewline && ch==' ') {
                    } else {
                        byteToWrite = ch;
                    }
                    lastCharWritten = ch;

                } else if(cntNewline == 1) {

                    //points: 0 => 0; 1 => 2; 2 => 0 (if skipSingleNewline)
                    if(!skipSingleNewline) {
                        // The first break of a run is kept only when single newlines are not being
                        // skipped; skipped, it becomes a space, unless one was just written.
                        byteToWrite = '\n';
                        lastCharWritten = ch;
                    } else if(lastCharWritten != ' ') {
                        byteToWrite = ' ';
                        lastCharWritten = ' ';
                    }

                } else if(cntNewline == 2) {

                    //point: 0,1 => 2
                    byteToWrite = '\n';
                    lastCharWritten = ch;

                    //point: 2
                    if(skipSingleNewline) {
                        // With skipping, the first break was dropped, so a run of two breaks
                        // becomes a single '\n'.
                        byteToWrite = '\n';
                        lastCharWritten = ch;
                    }

                } else {

                    //point: 2
                    if(!max1blank) {
                        // Third and later breaks are written only without max1blank, so that
                        // option caps a run at two '\n' chars.
                        byteToWrite = '\n';
                        lastCharWritten = ch;
                    }

                }
            }
            lastCharWasNewline = newLineCurrent;

            }

            if(byteToWrite != -1) {
                zos.write(byteToWrite);
                baos.write(byteToWrite);
            }

            chLast = ch;
        }
        zos.closeEntry();
        bis.close();
        baos.close();
        long bookSizeInChars;
        String bookEncoding = jtfBookEncoding.getText();
        if(bookEncoding.length() > 0) {
            // Book-Size is in decoded characters, so with a multi-byte encoding such as UTF-8 it
            // is smaller than the byte count. An unknown encoding name throws
            // UnsupportedEncodingException, an IOException, which createMidlet catches and shows
            // after the open jar and template are closed.
            try {
                bookSizeInChars = baos.toString(bookEncoding).length();
            } catch(IOException ioe) {
                zos.close();
                zis.close();
                throw ioe;
            }
        } else {
            // An empty encoding field decodes with the platform default charset.
            bookSizeInChars = baos.toString().length();
        }

        //write GarvaDor.jar contents to ZipOutputStream
        for(ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
            if(!zipEntry.isDirectory()) {
                String entryName = zipEntry.getName();
                // Template entries ending in .universal or .nokia lose that suffix, e.g.
                // "icon.png.nokia" becomes "icon.png". Two entries mapping to the same name would
                // make putNextEntry throw a ZipException for a duplicate.
                if(entryName.endsWith(".universal") || entryName.endsWith(".nokia")) {
                    entryName = entryName.substring(0, entryName.lastIndexOf('.'));
                }
                ZipEntry zipEntryNew = new ZipEntry(entryName);
                zipEntryNew.setComment(zipEntry.getComment());
                zipEntryNew.setExtra(zipEntry.getExtra());
                zipEntryNew.setMethod(zipEntry.getMethod());
                zipEntryNew.setTime(zipEntry.getTime());
                zos.putNextEntry(zipEntryNew);
                // The manifest is rewritten with this book's name and attributes instead of being
                // copied byte for byte.
                if(!zipEntry.getName().endsWith("MANIFEST.MF")) {
                    int ch2;
                    for(ch2 = zis.read(); ch2 != -1; ch2=zis.read()) {
                        zos.write(ch2);
                    }
                } else {
                    writeManifestOrJad(zos, zis, jarNo, bookName, bookSizeInChars, 0);
                }
                zos.closeEntry();
            }
        }
        zis.close();

        //write cover if exists
        if((coverPath != null) && (coverPath.length() > 0)) {
            ZipEntry zipEntryCover = new ZipEntry("cover.png");
            zos.putNextEntry(zipEntryCover);
            bis = new BufferedInputStream(new FileInputStream(coverPath));
            ch = bis.read();
            while(ch != -1) {
                zos.write(ch);
                ch = bis.read();
            }
            zos.closeEntry();
            bis.close();
        }
        zos.close();
        // Read after close so the length includes all flushed data and the zip central directory.
        jarFileSize = new File(jarPath).length();

        //create jad file
        if(jchbCreateJadFiles.isSelected()) {
            // The jad template is GarvaDor.jad on the classpath; a jad is written only when its
            // checkbox is set.
            BufferedInputStream bisGarvaDorJad = new BufferedInputStream(getClass().getClassLoader()
                .getResourceAsStream("GarvaDor.jad"));
            fos = new FileOutputStream(jadPath);
            writeManifestOrJad(fos, bisGarvaDorJad, jarNo, bookName, bookSizeInChars, jarFileSize);
            fos.write('\n');
            fos.write('\n');
            fos.close();
            bisGarvaDorJad.close();
        }
        return jarFileSize;
    }

    /**
     * Copies the source manifest (or jad) to os, replacing the MIDlet name, jar url and size
     * lines and appending the book attributes.
     * @param os target stream
     * @param isSourceManifest source manifest or jad
     * @param jarNo number of jar file, 0 for none
     * @param bookName name of the book
     * @param bookSize size of the book in chars
     * @param jarFileSize size of the jar file in bytes
     * @throws IOException
     */
    private void writeManifestOrJad(OutputStream os, InputStream isSourceManifest, int jarNo,
        String bookName, long bookSize, long jarFileSize) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(isSourceManifest);
        // The template is decoded with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        String nameSuffix = "";
        // Part numbers go into the MIDlet name and jar URL, so each part gets its own, e.g.
        // "novel2" and "novel2.jar".
        if(jarNo > 0) {
            nameSuffix = String.valueOf(jarNo);
        }
        String line = br.readLine();
        while(line != null) {
            if(line.startsWith("MIDlet-Name:")) {
                line = "MIDlet-Name: "+bookName+nameSuffix;
            } else if(line.startsWith("MIDlet-1:")) {
                line = "MIDlet-1: "+bookName+nameSuffix+", /icon.png"+", garvador.GarvaDor";
            } else if(line.startsWith("MIDlet-Jar-URL:")) {
                line = "MIDlet-Jar-URL: "+bookName+nameSuffix+".jar";
            } else if(line.startsWith("MIDlet-Jar-Size:")) {
                line = "MIDlet-Jar-Size: "+jarFileSize;
            } else if(line.startsWith("Book-Size:")) {
                // Any Book-Size line in the template is dropped, as the real value is appended
                // after the copy.
                line = null;
            }

            // Blank lines are dropped. In a manifest a blank line ends the main section, so the
            // appended book attributes stay in it.
            if(line != null && line.trim().length() > 0) {
                writeLine(os, line);
            }
            line = br.readLine();
        }
        writeLine(os, "Book-Size: "+bookSize);
        String bookEncoding = jtfBookEncoding.getText();
        if(bookEncoding != null && bookEncoding.length() > 0) {
            writeLine(os, "Book-Encoding: "+bookEncoding);
        }
        String autosave = jtfAutosave.getText();
        if(autosave != null && autosave.length() > 0) {
            writeLine(os, "Book-Autosave: "+autosave);
        }
    }

    private void writeLine(OutputStream os, String line) throws IOException {
        // Lines are written in UTF-8, the encoding of manifests and jads. Each line ends with a
        // single '\n'.
        os.write(line.getBytes("UTF-8"));
        os.write('\n');
    }
    
    private void addComponent(Component comp, GridBagConstraints c) {
       gbly.setConstraints(comp, c);
       getContentPane().add(comp);
    }

    public static void main(String[] args) {
        new MainFrame().setVisible(true);
    }
}
