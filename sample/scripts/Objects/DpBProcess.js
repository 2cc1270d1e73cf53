// Бизнес-процесс: запись ^bpm_ekz (fwid, fclass, frem, fis_active) с этапами ^bpm_stages
// (fid_bpm, fexecutor). DpBProcessManager находит активные процессы текущего исполнителя
// и выполняет выбранные: new DpBProcess(fclass, user).load(fwid).execute()
function DpBProcess(cls, user) {
	this.cls = cls;		// класс процесса
	this.user = user;	// исполнитель
	this.id = 0;		// fwid загруженного процесса, 0 - не загружен
}

// загружает процесс по коду; возвращает себя
DpBProcess.prototype.load = function(id) {
	var tbl = Task.getSys().OpenTable("m", "select fwid from ^bpm_ekz where fwid = " + id);
	if (!tbl.isEOF())
		this.id = id;
	tbl.close();
	return this;
};

// выполняет процесс: отмечает его выполненным (больше не активен)
DpBProcess.prototype.execute = function() {
	if (this.id == 0)
		return false;
	var app = Task.getSys();
	return app.ExecuteSQL("update ^bpm_ekz set fis_active = " + app.getDBManager().getSqlToolkit().sqlFalse() +
		" where fwid = " + this.id);
};
