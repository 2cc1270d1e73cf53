/*
 * Shows a modal Swing dialog reporting the conversion of the tables in vecTbl from srcConn to
 * dstConn. The constructor sizes a progress bar to the table count and builds a two-column
 * step/state table with three rows per table. show() starts a DpConvThread that is given this
 * dialog, so it can report back through setProgresPos and setInfo, and then blocks on the modal
 * display until Close disposes it.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class JDpConvDialog extends JDialog
{
    /**
     * Within this class only its size is read: it sets the progress maximum and the number of
     * status rows.
     */
    Vector vecTbl;
    Connection srcConn;
    Connection dstConn;
    JTable statusTbl;
    JProgressBar progr;
    JLabel statusLbl;

    public JDpConvDialog(Vector vecTbl, Connection srcConn, Connection dstConn)
    {
        this.vecTbl = vecTbl;
        this.srcConn = srcConn;
        this.dstConn = dstConn;
        this.setSize(500,300);
        this.setModal(true);
        JPanel cont = (JPanel)this.getContentPane();
        cont.setLayout(new BorderLayout());
        progr = new JProgressBar();
        progr.setOrientation(JProgressBar.HORIZONTAL);
        // With 4 tables the maximum is 4, so setProgresPos(2) fills half the bar.
        progr.setMaximum(vecTbl.size());
        cont.add(progr,BorderLayout.NORTH);
        // Three rows per table: 4 tables give 12 rows, indexes 0 to 11.
        statusTbl = new JTable(vecTbl.size()*3,2);
        statusTbl.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        statusTbl.getColumnModel().getColumn(0).setHeaderValue("Шаг");
        statusTbl.getColumnModel().getColumn(0).setPreferredWidth(400);
        statusTbl.getColumnModel().getColumn(1).setHeaderValue("Состояние");
        cont.add(new JScrollPane(statusTbl),BorderLayout.CENTER);
        statusTbl.setShowGrid(true);
        JPanel btnPanel = new JPanel();
        JButton btnClose = new JButton("Закрыть");
        btnPanel.add(btnClose);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JButton btnStop = new JButton("Прервать");
        btnPanel.add(btnStop);
        cont.add(btnPanel,BorderLayout.SOUTH);
    }

    // n: [0..vecTbl.Size]
    public void setProgresPos(int n)
    {
        try
        {
            progr.setValue(n);
        }
        catch(Exception e)
        {
        }
    }

    // nRow: [0..vecTbl.Size*3]
    // status: -1 error, 0 finished, 1 in progress
    public void setInfo(int nRow, String sText, int status)
    {
        try
        {
            statusTbl.setValueAt(sText,nRow,0);
            String sStat = "";
            // Any other status value leaves the state cell empty.
            switch(status)
            {
                case -1: sStat = "Ошибка"; break;
                case 0: sStat = "Завершено"; break;
                case 1: sStat = "В процессе..."; break;
            }
            statusTbl.setValueAt(sStat,nRow,1);
        }
        catch(Exception e)
        {
        }
    }

    public void show()
    {
        // The thread must start before super.show(), because show on a modal dialog blocks until
        // the dialog is closed.
        DpConvThread thread = new DpConvThread(this);
        thread.start();
        super.show();
    }
}
