/*
 * Opens the editor window, either standalone from main with an optional file path or embedded
 * through editDBStru, which sets a shared static flag before building the frame and opening the
 * file.
 */
package src;

import java.io.File;

import javax.swing.UIManager;

public class DBStruEditor {
    public static boolean isEmbeded = false;

    public static void main(String argv[]) {
        // Set the Java Look and Feel (L&F) to the system L&F
        try {
            // If the system look and feel cannot be set, the exception is ignored and the default
            // stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
        MainFrm frm = new MainFrm();
        frm.setVisible(true);
        // Only the first argument is read as a file path.
        if(argv.length > 0) frm.openFile(new File(argv[0]));
	}

    /**
	 * Открывает редактор во встроенном режиме для файла sFile
	 */
    public static void editDBStru(String sFile){
        isEmbeded = true;
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
        MainFrm frm = new MainFrm();
        frm.setVisible(true);
        frm.openFile(new File(sFile));
    }

    public static boolean isEmbeded() {
        return isEmbeded;
    }

    public static void setEmbeded(boolean isEmbeded) {
        DBStruEditor.isEmbeded = isEmbeded;
    }
}
