/*
 * Callback for stepping one page forward or back.
 */
package by.fenteto.multitouchopengl;

interface ChangePageCallback {
    void nextPage();

    void prevPage();
}
