package org.test.flashtest.browser.feature.core;

/**
 * Controller of the browser's optional features. FileBrowserActivity keeps a field of this type;
 * no code of the program calls a member of it, so it has none.
 */
public class FeatureController {
}
