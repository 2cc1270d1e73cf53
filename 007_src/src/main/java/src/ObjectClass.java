package src;

/**
 * Хранит общий для всех диалогов объект XMLparsing.
 */
public class ObjectClass {

	private static XMLparsing pars;

	/**
	 * Возвращает общий объект XMLparsing (создается при первом вызове).
	 */
	public static XMLparsing setDefaultXML() {
		if (pars == null)
			pars = new XMLparsing();
		return pars;
	}
}
