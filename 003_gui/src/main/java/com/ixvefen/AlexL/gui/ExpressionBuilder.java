/*
 * Modal dialog for editing a text expression: it lays out a text area, six function combo boxes
 * and two read-only tables, then parses the template file named by FrmReportBuilder into xmlExpr
 * and fills the combos and tables from it. Picking a combo item or double-clicking a table row
 * inserts text at the text area's current selection, and an inserted function then gets its first
 * argument selected so it can be typed over. OK copies the text into sExpr and hides the dialog,
 * while Cancel disposes it, so getExpr returns the edited text after OK and the constructor's text
 * after Cancel.
 */
package com.ixvefen.AlexL.gui;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Виджет для конструирования выражений
 *
 */
@SuppressWarnings("serial")
public class ExpressionBuilder extends JDialog {

    static final long serialVersionUID = -1L;

    /**
     * Holds the expression being edited; every insertion goes through replaceSelection, so
     * inserted text replaces whatever the user has selected.
     */
    private JTextArea exprArea = new JTextArea();

    /**
     * Each combo is filled from the function elements under one child of the template root, such
     * as stringFunction for this one.
     */
    private JComboBox<String> stringFuncCombo = new JComboBox<String>();
    private JComboBox<String> mathFuncCombo = new JComboBox<String>();
    private JComboBox<String> logicFuncCombo = new JComboBox<String>();
    private JComboBox<String> dateFuncCombo = new JComboBox<String>();
    private JComboBox<String> accountFuncCombo = new JComboBox<String>();
    private JComboBox<String> clFuncCombo = new JComboBox<String>();

    private JTable constTable = new JTable();
    private JTable inputVarsTable = new JTable();

    /**
     * Starts as the constructor's text and is overwritten only by onSave, so it keeps the original
     * expression when the dialog is cancelled.
     */
    String sExpr = "";

    /**
     * Root element of the parsed template; it stays null when parsing fails, and then
     * fillComboItems and fillTable return without filling anything.
     */
    Element xmlExpr = null;


    public ExpressionBuilder(JFrame frm, String sExpr, Element xmlVar) {
        super(frm, true);
        init(sExpr, xmlVar);
    }

    public ExpressionBuilder(JDialog dlg, String sExpr, Element xmlVar) {
        super(dlg, true);
        init(sExpr, xmlVar);
    }

    /**
     * Shared by both constructors; only the owner passed to the superclass differs, and both make
     * the dialog modal.
     */
    private void init(String sExpr, Element xmlVar) {

        this.sExpr = sExpr;

        getContentPane().setLayout(new BorderLayout());

        Box main = Box.createHorizontalBox();
        main.add(Box.createHorizontalStrut(8));

        Box ctrlPanel = Box.createVerticalBox();

        getContentPane().add(main, BorderLayout.CENTER);
        main.add(ctrlPanel);
        main.add(Box.createHorizontalStrut(8));
        ctrlPanel.add(Box.createVerticalStrut(4));

        // панель выражения
        JLabel lbl = new JLabel("Выражение");
        lbl.setForeground(Color.blue);
        JPanel pnl = new JPanel();
        pnl.setLayout(new BorderLayout());
        pnl.add(lbl, BorderLayout.CENTER);
        ctrlPanel.add(pnl);

        ctrlPanel.add(Box.createVerticalStrut(3));

        JScrollPane sp = new JScrollPane(exprArea);
        exprArea.setLineWrap(true);
        exprArea.setText(sExpr);
        sp.setMinimumSize(new Dimension(0, 60));
        sp.setPreferredSize(sp.getMinimumSize());
        ctrlPanel.add(sp);

        // функции
        JPanel funcPanel = new JPanel();
        funcPanel.setBorder(BorderFactory.createTitledBorder("Функции"));
        // Four rows of three cells, with label rows and combo rows alternating, so each label sits
        // directly above its own combo.
        GridLayout gl = new GridLayout(4, 3, 5, 5);
        funcPanel.setLayout(gl);
        funcPanel.add(new JLabel("Строчные:"));
        funcPanel.add(new JLabel("Математические:"));
        funcPanel.add(new JLabel("Логические:"));

        funcPanel.add(stringFuncCombo);
        funcPanel.add(mathFuncCombo);
        funcPanel.add(logicFuncCombo);

        funcPanel.add(new JLabel("Даты:"));
        funcPanel.add(new JLabel("Бухгалтерские:"));
        funcPanel.add(new JLabel("Справочников:"));

        funcPanel.add(dateFuncCombo);
        funcPanel.add(accountFuncCombo);
        accountFuncCombo.setMaximumSize(new Dimension(10, 60));
        accountFuncCombo.setPreferredSize(new Dimension(10, 60));
        funcPanel.add(clFuncCombo);

        ctrlPanel.add(funcPanel);


        // переменные и константы
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new GridLayout(1, 2, 5, 5));

        JPanel lblPanel = new JPanel();
        lblPanel.setLayout(new GridLayout(1, 2, 5, 5));
        lblPanel.add(new JLabel("Константы организации:"));
        lblPanel.add(new JLabel("Переменные ввода:"));
        ctrlPanel.add(lblPanel);

        Dimension dm = new Dimension(100, 100);
        JScrollPane spl = new JScrollPane(constTable);
        JScrollPane spr = new JScrollPane(inputVarsTable);

        spl.setPreferredSize(dm);
        spl.setMaximumSize(dm);
        spl.setMinimumSize(dm);

        spr.setPreferredSize(dm);
        spr.setMaximumSize(dm);
        spr.setMinimumSize(dm);

        tablePanel.add(spl);
        tablePanel.add(spr);

        ctrlPanel.add(Box.createVerticalStrut(3));
        ctrlPanel.add(tablePanel);

        // кнопки
        JPanel btnPanel = new JPanel();
        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSave();
            }
        });
        btnPanel.add(btnOk);

        JButton btnCancel = new JButton("Отмена");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ExpressionBuilder.this.dispose();
            }
        });
        btnPanel.add(btnCancel);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        // A parse failure is shown to the user and leaves xmlExpr null; the layout built above
        // still appears, with empty combos and tables.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xmlDoc = builder.parse(FrmReportBuilder.getTemplateFile());
            xmlExpr = xmlDoc.getDocumentElement();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Дебет Плюс", JOptionPane.ERROR_MESSAGE);
        }

        // Must run after xmlExpr is set, because both fill methods read from it.
        fillCombos();
        fillTable(xmlVar);
    }

    /**
     * Evaluates strFunc as an XPath relative to the template root and adds the text attribute of
     * every nested function element, in document order; a missing group leaves the combo empty,
     * and XPath errors are only printed.
     */
    private void fillComboItems(JComboBox<String> combo, String strFunc) {
        if (xmlExpr == null) {
            return;
        }
        try {
            Element xml  = (Element) XPathAPI.selectSingleNode(xmlExpr, strFunc);
            if (xml != null) {
                NodeList nodes = xml.getElementsByTagName("function");
                for(int n = 0; n < nodes.getLength(); n++ ) {
                    String sTextFunc = ((Element)nodes.item(n)).getAttribute("text");
                    combo.addItem(sTextFunc);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private void fillCombos() {
        fillComboItems(stringFuncCombo, "stringFunction");
        fillComboItems(mathFuncCombo, "mathFunction");
        fillComboItems(logicFuncCombo, "logicFunction");
        fillComboItems(dateFuncCombo, "dateFunction");
        fillComboItems(accountFuncCombo, "accountFunction");
        fillComboItems(clFuncCombo, "clFunction");
        // Listeners are attached only after all combos are filled, so selection changes caused by
        // addItem on an empty combo never reach onChooseComboFunc and insert text during
        // construction.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onChooseComboFunc((JComboBox<?>)e.getSource());
            }
        };
        stringFuncCombo.addActionListener(al);
        mathFuncCombo.addActionListener(al);
        logicFuncCombo.addActionListener(al);
        dateFuncCombo.addActionListener(al);
        accountFuncCombo.addActionListener(al);
        clFuncCombo.addActionListener(al);
    }

    /**
     * Fills the constants table from the template and the input-variables table from the document
     * that owns xmlVar; both tables share one double-click handler.
     */
    private void fillTable(Element xmlVar) {
        DefaultTableModel tmc = new DpVarsExprTableMode();
        // With no template neither table gets a model or a mouse listener, so the input variables
        // from xmlVar are not shown either.
        if (xmlExpr == null) {
            return;
        }

        try {
            Element xml  = (Element) XPathAPI.selectSingleNode(xmlExpr, "constants");
            if (xml != null){
                // Each element child of constants becomes a row of its tag name and rem attribute;
                // text nodes between elements are skipped by the instanceof check.
                NodeList nodes = xml.getChildNodes();
                for (int n = 0; n < nodes.getLength(); n++) {
                    if (nodes.item(n) instanceof Element) {
                        Element xmlConst = (Element)nodes.item(n);
                        String sConst = xmlConst.getNodeName();
                        String sRem = xmlConst.getAttribute("rem");
                        tmc.addRow(new Object[]{sConst, sRem});
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        constTable.setModel(tmc);

        MouseAdapter tableMouseAdapter = new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                // Only a left-button double-click inserts: the selected row's first column, the
                // name, replaces the text area's selection and focus returns to the text area.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1){
                    JTable table = (JTable)e.getSource();
                    String str = (String)table.getValueAt(table.getSelectedRow(), 0);
                    exprArea.replaceSelection(str);
                    exprArea.requestFocus();
                }
            }
        };

        constTable.addMouseListener(tableMouseAdapter);

        // A fresh model is needed here because constTable already holds the previous one.
        tmc = new DpVarsExprTableMode();
        inputVarsTable.setModel(tmc);
        inputVarsTable.addMouseListener(tableMouseAdapter);

        try {
            // Selects every element child of an input element under the root of xmlVar's document,
            // whichever element xmlVar itself is; any failure, such as a null xmlVar, is ignored
            // and leaves the rows added so far.
            NodeList nodes = XPathAPI.selectNodeList(xmlVar.getOwnerDocument(), "*/input/*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element var = (Element)nodes.item(i);
                tmc.addRow(new Object[]{var.getNodeName(),  var.getAttribute("rem")});
            }
        } catch (Exception e1) {
        }

        // Fixed columns keep view column 0 as the name column that the double-click handler reads.
        constTable.getTableHeader().setReorderingAllowed(false);
        inputVarsTable.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * Inserts the chosen function text at the selection and then selects the span from offset nLp
     * to nRp inside it, counted from nStart. For "f(a,b)" the '(' is at 1, the first ',' at 3 and
     * ')' at 5, so nLp becomes 2 and nRp 3, selecting "a". Without a '(' nLp stays -1 and no span
     * is selected.
     */
    @SuppressWarnings("deprecation")
    private void onChooseComboFunc(JComboBox<?> combo) {

        int nStart = exprArea.getSelectionStart();
        int nLp = 0, nRp  = 0;
        exprArea.getSelectionEnd();
        String sFunc = (String)combo.getSelectedItem();
        nLp = sFunc.indexOf("(");
        nRp = 0;
        if (nLp != -1) {
            nRp = sFunc.indexOf(")", nLp);
            int nK  = sFunc.indexOf(",", nLp);
            // A comma before the closing parenthesis ends the first argument, so only that
            // argument gets selected.
            if (nK != -1 && nK < nRp){
                nRp = nK;
            }
            nLp++;
        }

        // The quote placeholders become an empty pair of quotes with the caret between them, at
        // offset 1 with nothing selected.
        if (sFunc.equals("\"text\"")){
            sFunc = "\"\"";
            nRp = 1;
            nLp = 1;
        }

        if (sFunc.equals("'text'")){
            sFunc = "''";
            nRp = 1;
            nLp = 1;
        }

        // This item has no parenthesis, so its first five characters, the exprB placeholder, are
        // selected.
        if (sFunc.equals("exprB?:")){
            nLp = 0;
            nRp = 5;
        }

        // For tcl entries whose first argument starts with "CL the word numspr is selected; for
        // other tcl entries nLp already points past the '(', so the span between the first and
        // second commas after it, the second argument, is selected.
        if (sFunc.startsWith("tcl(")){
            if (sFunc.startsWith("tcl(\"CL")){
                nLp = sFunc.indexOf("numspr");
                nRp = nLp + 6;
            } else {
                nLp = sFunc.indexOf(",", nLp) + 1;
                nRp = sFunc.indexOf(",", nLp);
            }
        }

        // nStart was read before this call and the text goes in at the old selection start, so
        // nStart plus an offset into sFunc addresses the same character in the text area.
        exprArea.replaceSelection(sFunc);


        if (nLp != -1) {
            try {
                String sSelText = exprArea.getText(nStart+nLp, nRp - nLp);
                // A span that is a quoted string is narrowed by one character at each end so only
                // its contents are selected; for f("abc") the span 2 to 7 becomes 3 to 6,
                // selecting abc.
                if (sSelText.startsWith("\"") && sSelText.endsWith("\"")){
                    nLp++;
                    nRp--;
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            exprArea.setSelectionStart(nStart + nLp);
            exprArea.setSelectionEnd(nStart + nRp);
        }
        exprArea.requestFocus();
    }

    /**
     * Hiding ends a pending modal setVisible(true) call while the instance keeps sExpr for
     * getExpr.
     */
    private void onSave() {
        sExpr = exprArea.getText();
        this.setVisible(false);
    }

    /**
     * Возвращает введённое выражение
     */
    public String getExpr() {
        return sExpr;
    }

    /**
     * Two-column model of name and description used by both tables; since no cell is editable, a
     * double-click never starts editing and only inserts the name.
     */
    class DpVarsExprTableMode extends DefaultTableModel {

        static final long serialVersionUID = -1L;

        public DpVarsExprTableMode() {
            addColumn("Переменная");
            addColumn("Описание");
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
