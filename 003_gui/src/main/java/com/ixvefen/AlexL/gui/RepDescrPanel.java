/*
 * A Swing panel that edits a report's header, which is held as an XML DOM document. loadRepXML
 * fills the name, version, form-file and remark fields from the root element, and save writes the
 * name, version and remark back into that same document. Three buttons each open an editor window.
 * Before opening it, the handler creates the forms, input or vars section under the root if it is
 * missing, then hands that element to the window. save dereferences xmlRepDoc outside any try
 * block, so loadRepXML must be called first.
 */
package com.ixvefen.AlexL.gui;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class RepDescrPanel extends JPanel
{
	static final long serialVersionUID = -1;
	Document xmlRepDoc = null;

	JTextField txtName = new JTextField();
	JTextField txtVersion = new JTextField();
	JTextField txtFrmRepFile = new JTextField();

	JTextArea remArea = new JTextArea();

	File currDir = null;

	public RepDescrPanel()
	{
		GridBagLayout gbl = new GridBagLayout();
		// These are minimum widths for the four grid columns; the rows for the name and the remark
		// span all four columns.
		gbl.columnWidths = new int[]{ 50, 50, 50, 5 };
		setLayout(gbl);

		Insets ins = new Insets(6, 6, 3, 3);
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0D;
		c.insets = ins;

		JLabel lbl = new JLabel("Наименование");
		lbl.setForeground(Color.BLUE);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 0;

		gbl.setConstraints(lbl, c);
		add(lbl);

		c.weightx = 1.0D;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 1;
		// This widens the name field's preferred width by 500 pixels.
		c.ipadx = 500;

		gbl.setConstraints(txtName, c);
		add(txtName);

		// A fresh constraints object drops the name row's fill BOTH and ipadx 500, which is why
		// insets are assigned again below.
		c = new GridBagConstraints();

		lbl = new JLabel("Версия");
		lbl.setForeground(Color.BLUE);

		c.insets = ins;
		c.weightx = 1.0D;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;

		gbl.setConstraints(lbl, c);
		add(lbl);

		c.weightx = 1.0D;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 2;
		c.ipadx = 100;

		gbl.setConstraints(txtVersion, c);
		add(txtVersion);

		// Insets default to zero here until they are set further down. Those insets, 10/6/3/3,
		// then carry over to the input and variables buttons because they reuse this object.
		c = new GridBagConstraints();
		JButton btnForms = new JButton("Шаблоны форм");
		btnForms.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The window is shown before its section is loaded, and any failure to find or
					// create the section is only printed.
					FormTemplFrm frm = new FormTemplFrm(currDir);

					frm.setSize(500, 300);
					frm.setVisible(true);

					try
					{
						// create the section if the report does not have one yet
						Element xmlForms = (Element)XPathAPI.selectSingleNode(xmlRepDoc, "DpFrmRep/forms");
						if ( xmlForms == null )
						{
							xmlForms = xmlRepDoc.createElement("forms");
							xmlRepDoc.getDocumentElement().appendChild(xmlForms);
						}

						frm.loadFormsXML(xmlForms);
					}
					catch(Exception ex)
					{
						System.err.println(ex.getMessage());
					}
				}
			}
		);

		c.weightx = 1.0D;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 4;
		c.ipadx = 0;
		c.ipady = 0;
		c.insets = new Insets(10, 6, 3, 3);

		gbl.setConstraints(btnForms, c);
		add(btnForms);

		JButton btnInput = new JButton("Настройка ввода");
		btnInput.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					InputBuilderFrm frm = new InputBuilderFrm();

					frm.setSize(500, 300);
					frm.setVisible(true);

					try
					{
						// This follows the same find-or-create pattern as the forms section, but
						// for the input element.
						Element xmlInput = (Element)XPathAPI.selectSingleNode(xmlRepDoc, "DpFrmRep/input");
						if ( xmlInput == null )
						{
							xmlInput = xmlRepDoc.createElement("input");
							xmlRepDoc.getDocumentElement().appendChild(xmlInput);
						}
						frm.loadInputXML(xmlInput);
					}
					catch(Exception ex)
					{
						System.err.println(ex.getMessage());
					}
				}
			}
		);

		c.weightx = 1.0D;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = 4;
		c.ipadx = 0;
		c.ipady = 0;

		gbl.setConstraints(btnInput, c);
		add(btnInput);

		JButton btnVar = new JButton("Настройка переменных");
		btnVar.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					VarsBuilderFrm frm = new VarsBuilderFrm();

					frm.setSize(600, 300);
					frm.setVisible(true);

					try
					{
						// This follows the same find-or-create pattern, here for the vars element.
						Element xmlVars = (Element)XPathAPI.selectSingleNode(xmlRepDoc, "DpFrmRep/vars");
						if ( xmlVars == null )
						{
							xmlVars = xmlRepDoc.createElement("vars");
							xmlRepDoc.getDocumentElement().appendChild(xmlVars);
						}

						frm.loadVarsXML(xmlVars);
					}
					catch(Exception ex)
					{
						System.err.println(ex.getMessage());
					}

				}
			}
		);

		c.weightx = 1.0D;
		c.anchor = GridBagConstraints.WEST;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = 4;
		gbl.setConstraints(btnVar, c);
		add(btnVar);

		lbl = new JLabel("Описание");
		lbl.setForeground(Color.BLUE);
		c.weightx = 1.0D;
		c.insets = ins;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 5;
		gbl.setConstraints(lbl, c);
		add(lbl);

		JScrollPane sp = new JScrollPane(remArea);
		remArea.setLineWrap(true);
		c.weightx = 1.0D;
		c.anchor = GridBagConstraints.WEST;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 6;
		// The 150-pixel vertical padding gives the remark area several lines of height even when
		// the panel is small.
		c.ipady = 150;
		gbl.setConstraints(sp, c);
		add(sp);
	}

	public void loadRepXML(Document doc)
	{
		xmlRepDoc = doc;

		Element root = xmlRepDoc.getDocumentElement();
		// getAttribute returns an empty string for a missing attribute, so the fields are blanked
		// rather than left null.
		txtName.setText(root.getAttribute("name"));
		txtVersion.setText(root.getAttribute("version"));

		try
		{
			// The path is relative to the root, so it finds a direct child named form.
			Element form = (Element)XPathAPI.selectSingleNode(root, "form");
			if (form != null)
				txtFrmRepFile.setText(form.getAttribute("file"));
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}

		try
		{
			Element rem = (Element)XPathAPI.selectSingleNode(root, "rem");
			if (rem != null)
			{
				// Only the first child of rem is read. For example, if rem starts with an element
				// instead of text, the area is cleared. When there is no rem at all, the area
				// keeps its previous text.
				Node node = rem.getFirstChild();
				if (node instanceof Text)
				{
					remArea.setText(((Text)node).getData());
				}
				else
				{
					remArea.setText("");
				}
			}
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}

	public void setCurrDir(File dir)
	{
		currDir = dir;
	}

	public void onSelFileForm()
	{
		JFileChooser fc = new JFileChooser();

		// A null currDir makes the chooser open in its default directory.
		fc.setCurrentDirectory(currDir);

		fc.setFileFilter
		(
			new FileFilter()
			{
				public boolean accept(File f)
				{
					// Directories are accepted so the user can navigate. The ".doc" check is
					// case-sensitive, so a file named REPORT.DOC is hidden.
					if ( !f.getName().endsWith(".doc") && !f.isDirectory() )
						return false;
					else
						return true;
				}

				public String getDescription()
				{
					return "Формы отчетности MS Office";
				}

			}
		);

		if ( fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION )
		{
			File fl = fc.getSelectedFile();

			// Only the file name is stored, without its directory.
			txtFrmRepFile.setText(fl.getName());
		}
	}

	public void save()
	{
		// Values are trimmed before being stored as root attributes.
		xmlRepDoc.getDocumentElement().setAttribute("name", txtName.getText().trim());
		xmlRepDoc.getDocumentElement().setAttribute("version", txtVersion.getText().trim());

		try
		{
			Element rem = (Element)XPathAPI.selectSingleNode(xmlRepDoc, "*/rem");
			if (rem == null)
			{
				rem = xmlRepDoc.createElement("rem");
				xmlRepDoc.getDocumentElement().appendChild(rem);
			}

			// An empty rem gets a new text node. Otherwise only a leading Text child is updated;
			// if the first child is anything else, the remark is not written.
			if (!rem.hasChildNodes())
			{
				Text text = xmlRepDoc.createTextNode(remArea.getText());
				rem.appendChild(text);
			}
			else
			{
				Node node = rem.getFirstChild();
				if (node instanceof Text)
				{
					((Text)node).setData(remArea.getText());
				}
			}
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
}
