package org.ixvefen.DebetApp;

import javax.servlet.http.HttpServletRequest;

/*
 * Класс для запуска задачи через веб-интерфейс
 */
public class DebetServletHandler {
	DebetApp app=null;
	
	public DebetServletHandler(DebetApp app) {
		this.app=app;
	}
	
	/**
	 * Выполняет get-запрос
	 * @param req
	 * @param resp
	 * @param sTask
	 */
	public void executeWebGet (HttpServletRequest req,Object resp,String sTask) {
		//вызов метода на запуск задачи
		runTask(req,resp,sTask);
	}
	
	/**
	 * Запускает задачу
	 * @param req
	 * @param resp
	 * @param sTask
	 */
	public void runTask(HttpServletRequest req,Object resp,String sTask) {
		DpTask task= new DpTask(this.app);
		//передаем в задачу req и res
		task.AddObject("servletReq", req);
		task.AddObject("servletRes", resp);
		task.setMenuMode("");		
		task.runTask("r",sTask);
	}
}
