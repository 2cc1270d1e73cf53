// Організації бази (контекстне меню списку організацій, DebetAppView.orgListEdit): extPar.mode = ADD, EDIT або DEL;
// організації - рядки ^LISTCL з FCL = CODMYORG, поточна - параметр ORGNOM
// Организации базы (контекстное меню списка организаций, DebetAppView.orgListEdit): extPar.mode = ADD, EDIT или DEL;
// организации - строки ^LISTCL с FCL = CODMYORG, текущая - параметр ORGNOM

function sqlText(s) {
	return "'" + String(s).replace(/'/g, "''") + "'";
}

function askName(sName) {
	var name = App.input(App.UR("Назва організації|Название организации"), App.UR("Організація|Организация"), sName, 255, 0);
	return name == null || String(name).trim() == "" ? null : String(name).trim();
}

function main() {
	var cl = getPar("CODMYORG"), cod = String(getPar("ORGNOM"));
	var where = " WHERE FCL=" + cl + " AND FCOD=" + cod;
	var mode = String(extPar.mode);
	if (mode == "ADD") {
		var name = askName("");
		if (name == null)
			return;
		var snap = App.getSnap("SELECT MAX(FCOD) FROM ^LISTCL WHERE FCL=" + cl);
		var next = (snap == null || snap.item(0) == null ? 0 : Number(snap.item(0))) + 1;
		App.ExecuteSQL("INSERT INTO ^LISTCL (FWID, FCL, FCOD, FTXT) VALUES (" + App.GetUID() + ", " + cl + ", " + next + ", " + sqlText(name) + ")");
	} else if (mode == "EDIT") {
		var snap = App.getSnap("SELECT FTXT FROM ^LISTCL" + where);
		if (snap == null)
			return;
		var name = askName(snap.item(0));
		if (name == null)
			return;
		App.ExecuteSQL("UPDATE ^LISTCL SET FTXT=" + sqlText(name) + where);
		App.setData("CURRENT_ORG_NAME", name);
		App.refreshCaption();
	} else if (mode == "DEL") {
		if (!App.confirm(App.UR("Видалити організацію?|Удалить организацию?")))
			return;
		App.ExecuteSQL("DELETE FROM ^LISTCL" + where);
		App.setPar("ORGNOM", "0");
	}
	App.updateOrgList();
}
