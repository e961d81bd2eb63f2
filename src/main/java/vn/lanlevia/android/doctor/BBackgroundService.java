package vn.lanlevia.android.doctor;

/**
 * Inherits all behaviour unchanged from vn.lanlevia.android.BBackgroundService.
 */
public class BBackgroundService extends vn.lanlevia.android.BBackgroundService {

}
