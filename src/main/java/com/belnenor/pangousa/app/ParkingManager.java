/*
 * Declares the parking operations a screen can ask for: starting, extending, validating and
 * stopping sessions, paying tickets and violations, buying, extending and updating permits, and
 * emailing receipts. Most asynchronous calls report back through a
 * PangoServices.PangoModelListener that the caller passes in. Permit payment and permit extension
 * take the DialogInterface of the triggering dialog instead of a listener. Only declarations
 * appear here, so all behaviour lives in implementing classes.
 */
package com.belnenor.pangousa.app;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.ArrayList;
import java.util.HashMap;

public interface ParkingManager {

  void editPermitToExtend(MyReservation item);

  void extendPermit(int permitId, long initTime, long endTime, String unit, String plate, float price, PaymentMethod paymentMethodSelected, boolean isMobileApp, boolean changePlate, int zoneIdSelected, boolean isMobileAmericano, DialogInterface dialog);

  void updatePermitApp(int permitId, String licensePlate, boolean isPangoCredit, int selectedZone, int selectedGroup);

  /**
   * The parking length arrives as separate hours, minutes, tenMinutes and seconds values rather
   * than as one total, so implementations must combine them.
   */
  void startParking(CarStatus car, int parkingRate, Zone z, String txtLicence, int paymentMethod, int hours, int minutes, int tenMinutes, int seconds, boolean isReservation, PangoServices.PangoModelListener pangoModelListener);

  void getZoneDetailsByQRCode(String qrCode, PangoServices.PangoModelListener pangoModelListener);

  void checkHectwinBarCode(String barCode, Zone z, CarStatus car, PaymentMethod paymentMethod, PangoServices.PangoModelListener pangoModelListener);

  void startParkingWithTicket(String ticketResult, String ctxDialog, int paymentMethod, int minutes, int parkingRate, long finalAmount, PangoServices.PangoModelListener pangoModelListener);

  /**
   * This overload carries the licence text, payment method and new duration explicitly, while the
   * two-argument form takes only the car and the listener.
   */
  void extendParking(CarStatus car, String txtLicence, int paymentMethod, int hours, int minutes, int tenMinutes, int seconds, PangoServices.PangoModelListener pangoModelListener);

  void extendParking(CarStatus carAtDest, PangoServices.PangoModelListener pangoModelListener);

  void stopParking(CarStatus cAtDest, PangoServices.PangoModelListener pangoModelListener);

  void goToPayFragment();

  void validateParking(CarStatus cAtDest);

  /**
   * The receipt senders take varargs of ids, so one call can cover several records; reservation
   * and violation ids are Integer, while paid-ticket and top-up ids are Long.
   */
  void sendMyReservationToMail(Integer... parkingRateIds);

  void sendMailTicketPaid(Long... parkingRateIds);

  void sendTopUpReceipt(Long... saldoNotificationIds);

  void sendMailCanceledViolations(Integer... saldoNotificationIds);

  void payForTicket(ParkingTicket item, PaymentMethod paymentMethodSelected, DialogInterface dialog, PangoServices.PangoModelListener pangoModelListener);

  /**
   * Unlike extendPermit, this form takes a nickname map and a tempString but no zone id.
   */
  void payPermit(int permitId, long initTime, long endTime, String unit, String plate, float price, PaymentMethod paymentMethodSelected, boolean isMobileApp, boolean changePlate, HashMap<String, String> nicknames, String tempString, boolean isMobileAmericano, DialogInterface dialog);


  void purchasePermitAPP(Zone selectedZone, int vehicleId, int newGroupId, int selectedGroup, int selectedZoneId, String plate, String nickname, String tempString, PangoServices.PangoModelListener pangoModelListener);

  void getPermitRequest(int qrCode);

  void getTicketImage(Long ticketId);

  void sendSessionToMail(ArrayList<CarStatus> list);


  void cancelViolation(ViolationActive active, PaymentMethod paymentMethodSelected, DialogInterface dialogInterface, PangoServices.PangoModelListener pangoModelListener);

  /**
   * Takes the same duration parameters as startParking, plus a message string and a WebView.
   */
  void startParkingWithMessage(CarStatus car, int parkingRateId, Zone z, String txtLicence, String message, int paymentMethod, int hours, int minutes, int tenMinutes, int seconds, boolean isReservation, WebView wv, PangoServices.PangoModelListener pangoModelListener);
}
