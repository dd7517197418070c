package ec.unomas.trainer.utils;

/**
 * Hands the PickerManager made by a screen over to TempActivity, which has no other way to get it.
 */
public class GlobalHolder {

    private static final GlobalHolder instance = new GlobalHolder();
    private PickerManager pickerManager;

    public static GlobalHolder getInstance() {
        return instance;
    }

    public PickerManager getPickerManager() {
        return pickerManager;
    }

    public void setPickerManager(PickerManager pickerManager) {
        this.pickerManager = pickerManager;
    }
}
