package net.jalsavo.papyrus;

/**
 * @brief Deferrable Object
 */
public class PapyrusDeferredObject {

	private PapyrusObject mObject;
	private int mZOrder;
	
	/**
	 * @brief Constructor
	 * @param object PapyrusObject
	 * @param zOrder Z ordering index.
	 */
	public PapyrusDeferredObject(PapyrusObject object, int zOrder) {
		mObject = object;
		mZOrder = zOrder;
	}
	
	/**
	 * @brief getObject
	 * @return PapyrusObject
	 */
	public PapyrusObject getObject() {
		return mObject;
	}
	
	/**
	 * @brief getZOrder
	 * @return int
	 */
	public int getZOrder() {
		return mZOrder;
	}

}
