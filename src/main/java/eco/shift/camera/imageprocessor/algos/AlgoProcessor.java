package eco.shift.camera.imageprocessor.algos;

import eco.shift.camera.imageprocessor.CapturedImage;

/**
 * Algo processor interface
 *
 *
 * Lifecycle:
 * 1. init
 * 2. addImage
 * 3. Process
 * 4. unInit
 */
public interface AlgoProcessor {
    /**
     * Each flag is a distinct bit, so one dump mask can select any mix of processors; for example
     * 5 selects the image refiner and bokeh.
     */
    int FLAG_IMAGE_REFINER = 1 << 0;
    int FLAG_SUPER_RESOLUTION = 1 << 1;
    int FLAG_BOKEH = 1 << 2;

    /**
     * Init the processor
     * @param capturedImage the captured image
     */
    void init(CapturedImage capturedImage);

    /**
     * add image to algo processor
     *
     * @param capturedImage the captured image
     */
    void addImage(CapturedImage capturedImage);

    /**
     * do the processing
     * @param capturedImage input/output saver
     */
    void process(CapturedImage capturedImage);

    /**
     * uninitialize
     */
    void unInit();

    /**
     * Returns true when the given mask contains this processor's own flag bit.
     */
    boolean dumpEnable(int dumpFlag);

}
