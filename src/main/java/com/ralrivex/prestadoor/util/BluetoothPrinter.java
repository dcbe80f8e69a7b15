/*
 * Prints loan-payment receipts from a JSON object on a paired Bluetooth printer, sending printer
 * command bytes and text over an RFCOMM socket. A caller gets the single shared instance with its
 * activity, sets the bill with setJSonBill and calls chetPrinterConfig. findBT lists paired device
 * names; openBT then either asks the user to pick a printer or connects to the one saved in
 * preferences. conectDevice opens the socket on a background thread and posts printBill back to
 * the caller's thread, and printBill writes the receipt line by line through printCustom and
 * leftRightAlign before closing the connection, so each bill gets a new connection. The socket and
 * output stream are static and shared, bill, count and advertenciaShown carry the retry and
 * warning state between these calls, and a reader thread shows newline-ended text from the printer
 * as toasts.
 */
package com.ralrivex.prestadoor.util;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.ralrivex.prestadoor.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrinter {
	/**
	 * The only instance; the constructor is private, so every caller shares this object and all of
	 * its fields.
	 */
	private static final BluetoothPrinter ourInstance = new BluetoothPrinter();

    /**
     * Replaces the stored activity on each call, so dialogs, toasts, preferences and the
     * enable-Bluetooth request all use the activity passed most recently.
     */
    public static BluetoothPrinter getInstance(AppCompatActivity context) {
	    ourInstance.setContext(context);
        return ourInstance;
    }

	/**
	 * Last value given to chetPrinterConfig; true makes openBT always offer to change printers and
	 * makes conectDevice ask before reprinting instead of connecting.
	 */
	private boolean isSetting = false;
	/**
	 * Reconnect attempts made for the current bill; printBill allows one while it is 0.
	 */
	private int count = 0;
	/**
	 * True while the printer warning dialog is open, so repeated printBill calls do not stack
	 * copies of it.
	 */
	private boolean advertenciaShown = false;

	/**
	 * Stores the chosen device's name and address in the app's private preferences file;
	 * getPrinterName later reads the name back so openBT can reconnect without asking.
	 */
	private void setPrinterSetting(Context context, String name,String id){

		SharedPreferences settings = context.getSharedPreferences(APP_SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PRINTER_NAME,name);
		editor.putString(PRINTER_ID,id);

		editor.apply();
		editor.commit();


	}

	/**
	 * Returns an empty string when no printer was saved, so openBT then shows the setup prompt
	 * unless a paired device reports an empty name.
	 */
	private String getPrinterName(Context context){

		SharedPreferences settings = context.getSharedPreferences(APP_SETTING_FILE, Context.MODE_PRIVATE);
		return settings.getString(PRINTER_NAME,"");

	}

	/**
	 * Returns the shared instance so it can be chained with chetPrinterConfig; the bill stays set
	 * until it prints or a cancel button drops it.
	 */
	public BluetoothPrinter setJSonBill(JSONObject bill) {
		this.bill = bill;
		return ourInstance;
	}

	/**
	 * Starts the connect flow only when no socket is held or a setting change is asked for; with
	 * an open socket and false it does nothing, and the caller must then call printBill. Example:
	 * after a print, closeBT has nulled btsocket, so the next call with false scans and
	 * reconnects.
	 */
	public  BluetoothPrinter chetPrinterConfig(boolean isSetting){
		this.isSetting = isSetting;
		if(btsocket == null || this.isSetting){

			findBT();
			openBT();

		}
		return ourInstance;
	}

	/**
	 * Set by findBT; conectDevice reads bonded devices from it, so findBT must run first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static like outputStream and nulled by closeBT; printBill treats null as nothing to print
	 * to.
	 */
	private static BluetoothSocket btsocket;
	private static OutputStream outputStream;
	private InputStream mmInputStream;

	private BluetoothDevice mmDevice;
	private int readBufferPosition;
	private byte[] readBuffer;
	/**
	 * Volatile because closeBT writes it on one thread while the reader thread polls it.
	 */
	private volatile boolean stopWorker;

	/**
	 * Paired device names from the last successful findBT, or null after a failed scan; openBT and
	 * the picker dialog read it, and a tapped row index maps straight into it.
	 */
	private String[] lista = null;
	/**
	 * The receipt to print; printBill clears it only after a complete print, so a JSON or stream
	 * error leaves it set for another try.
	 */
	private JSONObject bill;
	/**
	 * Activity from the latest getInstance call; used for dialogs, toasts, preferences and the
	 * main looper.
	 */
	private AppCompatActivity context;


	/**
	 * Keys and label text for the receipt: the camel-case values such as Empresa or NoFactura name
	 * fields of the bill, and any such field that printBill reads but the bill lacks stops
	 * printing with the JSON error dialog.
	 */
	private static final String EMPRESA = "Empresa";
	private static final String RNC = "RNC";
	private static final String DIRECCION = "Direccion";
	private static final String TELEFONO = "Telefono";
	private static final String NO_FACTURA = "NoFactura";
	private static final String ID_FACTURA = "IDFactura";
	private static final String NOMBRE_CLIENTE = "NombreCliente";
	private static final String CLIENTE = "CLIENTE ";
	private static final String RNC1 = "RNC ";
	private static final String TELEFONO1 = "TELEFONO ";
	private static final String FECHA = "FECHA ";
	private static final String FECHA1 = "Fecha";
	private static final String NO_RECIBO = "NO. RECIBO ";
	private static final String ID = "ID:";
	private static final String DETALLE = "DETALLE";
	private static final String PAGO_DE_LA = "PAGO DE LA ";
	private static final String CUOTA_ANTERIOR = "CuotaAnterior";
	private static final String A_LA = " A LA ";
	private static final String CUOTAS_PAGADAS = "CuotasPagadas";
	private static final String REALIZO_UN_ABONO_A_SU_PROXIMA = "REALIZO UN ABONO A SU PROXIMA";
	private static final String CUOTA = "CUOTA";
	private static final String CUOTAS_ATRASADAS = "CuotasAtrasadas";
	private static final String PAGUE = "PAGUE ";
	private static final String PARA_PONERSE = " PARA PONERSE";
	private static final String AL_DIA = "AL DIA";
	private static final String EN_FEHCA = "EN FEHCA ";
	private static final String FECHA_SIGUIENTE = "FechaSiguiente";
	private static final String SU_PROXIMO_PAGO_SERA_DE_ = "SU PROXIMO PAGO SERA DE ";
	private static final String CUOTAS_RESTANTE = "CuotasRestante";
	private static final String PRESTAMO_SALDADO = "PRESTAMO SALDADO";
	private static final String PIE_DE_PAGINA = "PieDePagina";
	private static final String TIPO_DE_PRESTAMO = "TipoDePrestamo";
	private static final String SIN_ACUERDO = "SIN ACUERDO";
	private static final String ABONO_INTERES = "ABONO INTERES:";
	private static final String INTERES = "Interes";
	private static final String ABONO_CAPITAL = "ABONO CAPITAL:";
	private static final String CAPITAL = "Capital";
	private static final String ABONO_ULTIMA_CUPTA = "AbonoUltimaCupta";
	private static final String ESTADO = "Estado";
	private static final String SOLO_PAGO_MORA = "SOLO PAGO MORA";
	private static final String MORA = "Mora";
	private static final String MORA1 = "MORA";
	private static final String DETALLE_BOOL = "DetalleBool";
	private static final String TOTAL_PAGADO = "TOTAL PAGADO";
	private static final String MONTO_PAGADO = "MontoPagado";
	private static final String TOTAL_RESTANTE_BOOL = "TotalRestanteBool";
	private static final String TOTAL_RESTANTE = "TOTAL RESTANTE";
	private static final String CAPITAL_RESTANTE = "CAPITAL RESTANTE";
	private static final String CAPITAL_RESTANTE1 = "CapitalRestante";
	private static final String TOTAL_RESTANTE1 = "TotalRestante";
	private static final String COBRADOR1 = "COBRADOR ";
	private static final String COBRADOR = "Cobrador";
	private static final String ABONO_A_CUOTAS = "ABONO A CUOTAS:";
	private static final String ABONO_A_CUOTAS1 = "AbonoACuotas";
	private static final String PANTALLA = "Pantalla";
	private static final String ABONAR = "Abonar";
	private static final String COPIA = "COPIA";
	private static final String PROXIMA_CUOTA_BOOL = "ProximaCuotaBool";
	private static final String TOTAL_PENDIENTE = "TotalPendiente";
	private static final String CANTIDAD_CUOTAS = "CantidadCuotas";
	private static final String CUOTAS_PAGADAS1 = "CUOTAS PAGADAS: ";
	private static final String DE = " DE ";
	private static final String CUOTAS_ATRASADAS1 = "CUOTAS ATRASADAS: ";
	private static final String ATERISCO = "*";
	private static final String PRINTER_NAME = "printer_name";
    private static final String PRINTER_ID = "printer_id";
	private static final String ERROR_AL_CONECTAR = "Error al conectar";
	private static final String ERROR_EN_EL_TIME_OUT = "Error en el TimeOut";
    private static final String ERROR_AL_CERRAR_LA_CONECCION = "Error al cerrar la coneccion";
	private static final String ERROR_AL_IMPRIMIR = "Error al Imprimir";
    private static final String ERROR_EN_EL_EN_LOS_CAMPOS_DEL_JSON = "Error en el en los Campos del JSON";
	private static final String CANCELAR = "Cancelar";
	private static final String CONFIGURAR = "Configurar";
	private static final String ADVERTENCIA = "Advertencia";
	private static final String CONFIGURAR_UN_NUEVO_PRINTER = "La impresora esta apagada o desconectada, desea configurar un nuevo printer?";
	private static final String APP_SETTING_FILE = "APP_SETTING_PREF";
	/**
	 * Request code for the enable-Bluetooth prompt; this class does not read the result, so after
	 * Bluetooth is turned on lista keeps its previous value until findBT runs again.
	 */
	private static final int REQUEST_ENABLE_BT = 300;

	private BluetoothPrinter(){

	}

	/**
	 * Chooses by bill and socket state: no bill or no socket just closes; an unconnected socket
	 * gets one reconnect and then the warning; a connected one prints the receipt. conectDevice
	 * posts this call after each connect attempt, whether it succeeded or not.
	 */
	public void printBill(){

		// Nothing to print, so release any open streams and socket and stop.
		if(bill == null){

			try {

				closeBT();

			} catch (IOException e) {

				e.printStackTrace();

			}

			return;

		}else if(btsocket == null){

			try {

				closeBT();

			} catch (IOException e) {

				e.printStackTrace();

			}

			return;

		}else if(!btsocket.isConnected() && count < 1) {

			try {

				// count allows one reconnect attempt per bill. It returns to 0 only through the
				// warning dialog (a button, or back), so after one failed retry, later unconnected
				// sockets go straight to the warning.
				count++;
				closeBT();

				// btsocket is null after closeBT, so this rescans and reconnects to the saved
				// printer, and the connect thread calls printBill again with count at 1.
				chetPrinterConfig(false);

			} catch (IOException ex) {

				ex.printStackTrace();

				showAlertDialog(context, ERROR_AL_CONECTAR, ex.getMessage(), null, null, null, null);

			}

			return;

		}else if (btsocket.isConnected()) {

            try {
                try {

                    // Waits one second on the calling thread before writing; an interrupt shows a
                    // dialog and printing still goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    showAlertDialog(context, ERROR_EN_EL_TIME_OUT, e.getMessage(), null, null, null, null);
                }

                // Takes the stream again from the socket, replacing the one stored at connect
                // time.
                outputStream = btsocket.getOutputStream();

                resetPrint();
                // Same mode bytes as printCustom's size 0, written before the first printed line.
                byte[] printformat = {0x1B, 0x21, 3};
                outputStream.write(printformat);

                // Company name in the size 2 mode, centred like every line of this receipt.
                printCustom(bill.getString(EMPRESA), 2, 1);

                // Any Pantalla value other than Abonar marks the slip as a copy with a COPIA line
                // and two blank lines.
                if(!Objects.equals(bill.getString(PANTALLA), ABONAR)){

                    printCustom(COPIA, 1, 1);
                    printNewLine();
                    printNewLine();

                }

                printCustom(bill.getString(DIRECCION), 0, 1);
                printCustom(TELEFONO1 + bill.getString(TELEFONO), 0, 1);

                printCustom(RNC1 + bill.getString(RNC), 0, 1);
                printCustom(FECHA + bill.getString(FECHA1), 0, 1);

                // A new char array holds 32 NUL characters, so the replace gives 32 asterisks, one
                // full separator line.
                printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                // Example: NO. RECIBO 15 and ID:7 have 13 and 4 characters, so leftRightAlign puts
                // 14 spaces between them.
                printCustom(leftRightAlign(NO_RECIBO + bill.getString(NO_FACTURA), ID + bill.getString(ID_FACTURA)), 0, 1);
                // An empty right side just pads the client line with spaces to 31 characters, or
                // leaves it as is when the name makes it 32 or longer.
                printCustom(leftRightAlign(CLIENTE + bill.getString(NOMBRE_CLIENTE), ""), 0, 1);

                printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);
                printCustom(leftRightAlign(COBRADOR1 + bill.getString(COBRADOR), ""), 0, 1);

                printNewLine();

                // When TipoDePrestamo equals SIN_ACUERDO, the receipt shows interest and capital
                // separately and capital remaining instead of total remaining. It then has no
                // DETALLE block and no paid-installment count.
                if (!Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)){

                    // Example: AbonoACuotas 500 prints ABONO A CUOTAS: and $500 at opposite ends
                    // of the line.
                    printCustom(leftRightAlign(ABONO_A_CUOTAS, stringMoneyFormat(bill.getString(ABONO_A_CUOTAS1))), 0, 1);

                }else{

                    printCustom(leftRightAlign(ABONO_INTERES, stringMoneyFormat(bill.getString(INTERES))), 0, 1);
                    printCustom(leftRightAlign(ABONO_CAPITAL, stringMoneyFormat(bill.getString(CAPITAL))), 0, 1);

                }

                // The late-fee line prints for both loan types.
                printCustom(leftRightAlign(MORA1, stringMoneyFormat(bill.getString(MORA))), 0, 1);

                printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);
                printCustom(leftRightAlign(TOTAL_PAGADO, stringMoneyFormat(bill.getString(MONTO_PAGADO))), 0, 1);

                // TotalRestanteBool decides whether any remaining balance is shown; the loan type
                // picks which one.
                if (bill.getBoolean(TOTAL_RESTANTE_BOOL)) {

                    if (!Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)) {

                        printCustom(leftRightAlign(TOTAL_RESTANTE, stringMoneyFormat(bill.getString(TOTAL_RESTANTE1))), 0, 1);

                    } else {

                        printCustom(leftRightAlign(CAPITAL_RESTANTE, stringMoneyFormat(bill.getString(CAPITAL_RESTANTE1))), 0, 1);

                    }

                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                }

                // The three DETALLE cases are exclusive and checked in this order. All need
                // DetalleBool and a loan type other than SIN_ACUERDO. The first two are skipped when
                // Estado is PRESTAMO SALDADO; the last is not.
                if (bill.getInt(ABONO_ULTIMA_CUPTA) > 0 && !Objects.equals(bill.getString(ESTADO), PRESTAMO_SALDADO) && bill.getBoolean(DETALLE_BOOL) && !Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)) {

                    // Example: AbonoUltimaCupta 200, CuotaAnterior 3 and CuotasPagadas 5 print
                    // PAGO DE LA 3 A LA 5 Y, then the advance-payment lines.
                    printCustom(DETALLE, 0, 1);
                    printNewLine();
                    printCustom(leftRightAlign(PAGO_DE_LA + bill.getString(CUOTA_ANTERIOR) + A_LA + bill.getString(CUOTAS_PAGADAS) + " Y ", ""), 0, 1);
                    printCustom(leftRightAlign(REALIZO_UN_ABONO_A_SU_PROXIMA, ""), 0, 1);
                    printCustom(CUOTA, 0, 1);
                    printNewLine();
                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                } else if (bill.getInt(MORA) > 0 && bill.getInt(CAPITAL) == 0 && bill.getInt(INTERES) == 0 && !Objects.equals(bill.getString(ESTADO), PRESTAMO_SALDADO) && bill.getBoolean(DETALLE_BOOL) && !Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)) {

                    // Reached when only the late fee was paid, such as Mora 100 with Capital 0 and
                    // Interes 0, and AbonoUltimaCupta is 0 or less.
                    printCustom(DETALLE, 0, 1);
                    printNewLine();
                    printCustom(SOLO_PAGO_MORA, 0, 1);
                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                } else if(bill.getBoolean(DETALLE_BOOL)&& !Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)) {

                    // Fallback detail, also used on a settled loan: PAGO DE LA 3 A LA 5 without
                    // the advance-payment note.
                    printCustom(DETALLE, 0, 1);
                    printNewLine();
                    printCustom(leftRightAlign(PAGO_DE_LA + bill.getString(CUOTA_ANTERIOR) + A_LA + bill.getString(CUOTAS_PAGADAS), ""), 0, 1);
                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                }

                // Overdue loans get the amount needed to catch up; otherwise, with installments
                // left, the next payment amount. ProximaCuotaBool must be true for either, and a
                // settled loan gets neither.
                if (bill.getInt(TOTAL_PENDIENTE) > 0 && bill.getInt(CUOTAS_ATRASADAS) > 0 && !Objects.equals(bill.getString(ESTADO), PRESTAMO_SALDADO) && bill.getBoolean(PROXIMA_CUOTA_BOOL)) {

                    printCustom(PAGUE + stringMoneyFormat(bill.getString(TOTAL_PENDIENTE)) + PARA_PONERSE, 0, 1);
                    printCustom(AL_DIA, 0, 1);

                    printCustom(EN_FEHCA + bill.getString(FECHA_SIGUIENTE), 0, 1);
                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                } else if (bill.getInt(CUOTAS_RESTANTE) > 0 && bill.getString(CUOTAS_RESTANTE) != null && !Objects.equals(bill.getString(ESTADO), PRESTAMO_SALDADO) && bill.getBoolean(PROXIMA_CUOTA_BOOL)) {

                    // Example: CuotasRestante 750 prints SU PROXIMO PAGO SERA DE, then $750, then
                    // the next date.
                    printCustom(SU_PROXIMO_PAGO_SERA_DE_, 0, 1);
                    printCustom(stringMoneyFormat(bill.getString(CUOTAS_RESTANTE)), 0, 1);

                    printCustom(EN_FEHCA + bill.getString(FECHA_SIGUIENTE), 0, 1);
                    printCustom(new String(new char[32]).replace("\0", ATERISCO), 1, 1);

                }

                // SIN_ACUERDO loans show only the overdue count; others also show installments
                // paid out of the total, such as 5 DE 12.
                if (!Objects.equals(bill.getString(TIPO_DE_PRESTAMO), SIN_ACUERDO)) {

                    printNewLine();
                    printCustom(leftRightAlign(CUOTAS_PAGADAS1, bill.getString(CUOTAS_PAGADAS) + DE + bill.getString(CANTIDAD_CUOTAS)), 0, 1);
                    printCustom(leftRightAlign(CUOTAS_ATRASADAS1, bill.getString(CUOTAS_ATRASADAS)), 0, 1);

                } else {

                    printCustom(leftRightAlign(CUOTAS_ATRASADAS1, bill.getString(CUOTAS_ATRASADAS)), 0, 1);

                }

                // Settled loans end with PRESTAMO SALDADO in the size 3 mode.
                if (Objects.equals(bill.getString(ESTADO), PRESTAMO_SALDADO))
                    printCustom(PRESTAMO_SALDADO, 3, 1);

                if (bill.getString(PIE_DE_PAGINA) != null) {

                    printNewLine();
                    printNewLine();
                    printCustom(bill.getString(PIE_DE_PAGINA), 0, 1);

                }

                // Trailing feeds and the reset sequence come before the flush so they are sent
                // with the receipt.
                printNewLine();

                printNewLine();
                resetPrint();
                // Cleared before the flush, so a flush failure still leaves no bill to reprint.
                bill = null;
                outputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
                showAlertDialog(context, ERROR_AL_IMPRIMIR, e.getMessage(), null, null, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing or mistyped field lands here after earlier lines were written, so part
                // of the receipt may already have reached the printer.
                showAlertDialog(context, ERROR_EN_EL_EN_LOS_CAMPOS_DEL_JSON, e.getMessage(), null, null, null, null);
            } finally {
                try {
                    // Runs after every print attempt, so the next bill starts from a null socket
                    // and a new connection.
                    closeBT();
                } catch (IOException e) {
                    showAlertDialog(context, ERROR_AL_CERRAR_LA_CONECCION, e.getMessage(), null, null, null, null);
                }
            }

        }else if(!advertenciaShown){

			// advertenciaShown keeps this warning from being shown again while one is open. Both
			// buttons clear it and reset count. Configurar closes the connection, rescans paired
			// devices and opens the picker. Cancelar, which back also runs, drops the bill.
			advertenciaShown = true;
			// isSetting then holds the last value passed to chetPrinterConfig, which the retry
			// above set to false, so picking a printer from this path connects and prints the bill
			// still held.
			showAlertDialog(context, ADVERTENCIA,CONFIGURAR_UN_NUEVO_PRINTER,CONFIGURAR,CANCELAR, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        advertenciaShown = false;
                        count = 0;
                        closeBT();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Rescans so the picker lists the devices paired now.
                    findBT();
                    selectPrinter();

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        advertenciaShown = false;
                        // With the bill dropped, the next printBill call only closes the
                        // connection.
                        bill = null;
                        count = 0;
                        closeBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
	}

	/**
	 * Lists the names in lista; a tap connects to that name, and the negative button drops the
	 * bill and closes the connection. Back only dismisses, since showAlertDialogList sets no
	 * cancel listener, so the bill is kept then.
	 */
	private void selectPrinter(){

		Dialog dialog = showAlertDialogList(context, "SELECCIONE UN PRINTER", lista, context.getResources().getString(R.string.agregar), null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    bill = null;
                    closeBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the tapped row's index, matching lista because the adapter was built
                // from that array.
                conectDevice(lista[which]);

            }
        });

		dialog.show();

	}

	/**
	 * Prefixes a dollar sign with no other formatting: 1500 becomes $1500.
	 */
	private String stringMoneyFormat(String money){

		return "$"+money;

	}

    /**
     * Writes a mode command for size, an alignment command, the text and a line feed. Sizes
     * outside -1 to 3 and aligns outside 0 to 2 write no command, so the previous setting stays. A
     * write error is only logged, so printBill keeps going.
     */
    private void printCustom(String msg, int size, int align) {

        // Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // -1/0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- bold with large text

        try {

            switch (size) {

                case -1:
                case 0:

                    outputStream.write(cc);

                    break;

                case 1:

                    outputStream.write(bb);

                    break;

                case 2:
                    outputStream.write(bb2);
                    break;

                case 3:
                    outputStream.write(bb3);
                    break;

            }

            switch (align) {

                case 0:
                    //left align
                    outputStream.write(BluetoothPrinterCommands.ESC_ALIGN_LEFT);

                    break;

                case 1:

                    //center align
                    outputStream.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER);

                    break;

                case 2:

                    //right align
                    outputStream.write(BluetoothPrinterCommands.ESC_ALIGN_RIGHT);

                    break;

            }

	        // getBytes uses the platform default charset, so characters outside ASCII depend on
	        // it. The line feed then ends the line.
	        outputStream.write(msg.getBytes());
	        outputStream.write(BluetoothPrinterCommands.FEED_LINE);
        } catch (IOException e) {

            e.printStackTrace();

        }
    }

	/**
	 * Print new line
	 */
	private void printNewLine() {

        try {

            outputStream.write(BluetoothPrinterCommands.FEED_LINE);

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

	/**
	 * Used at the start and end of printBill; like the other writers it needs outputStream set,
	 * and it only logs an IOException so printing carries on.
	 */
	private static void resetPrint() {

        try {

            outputStream.write(BluetoothPrinterCommands.ESC_FONT_COLOR_DEFAULT);
            outputStream.write(BluetoothPrinterCommands.FS_FONT_ALIGN);
            outputStream.write(BluetoothPrinterCommands.ESC_ALIGN_LEFT);
            outputStream.write(BluetoothPrinterCommands.ESC_CANCEL_BOLD);
            outputStream.write(BluetoothPrinterCommands.FEED_LINE);

        } catch (IOException e) {

            e.printStackTrace();

        }
    }


	/**
	 * Fits two strings on one line of 31 characters by padding between them. Example: MORA and $50
	 * total 7 characters, so 24 spaces go between. At 32 characters or more the two are joined
	 * with no space.
	 */
	private String leftRightAlign(String str1, String str2) {

        String ans = str1 +str2;

        if(ans.length() <32){

            // ans is shorter than 32 here, so n is at least 0; a total of exactly 31 gets no
            // spaces.
            int n = (31 - str1.length() - str2.length());
            ans = str1 + new String(new char[n]).replace("\0", " ") + str2;

        }

	    return ans;

    }

	/**
	 * Fills lista with paired device names when the adapter is on. With it off, it asks the user
	 * to enable it; with no adapter, it shows an error; in both cases lista keeps its previous
	 * value.
	 */
	private void findBT(){

		try{

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if(mBluetoothAdapter == null){

				showAlertDialog(context, "Error Bluetooth", "El dispositivo no soporta bluetooth", null, null, null, null);
				return;

			}

			if(mBluetoothAdapter.isEnabled()){
				List<String> list_nombre = new ArrayList<>();
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				if(pairedDevices.size() > 0){

					for(BluetoothDevice disposivos : pairedDevices){

						list_nombre.add(disposivos.getName());

					}


				}
				// An empty array when nothing is paired, which makes openBT return false.
				lista = new String[list_nombre.size()];
				lista = list_nombre.toArray(lista);


			}else{

				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				context.startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);

			}

		}catch(Exception e){

			// A failed scan leaves lista null, so openBT skips connecting.
			lista = null;
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Returns false when there are no paired names, and true once it has either shown the setup
	 * prompt or started a connection.
	 */
	private boolean openBT() {

	    if(lista != null && lista.length > 0){

            String printerName = getPrinterName(context);

            // The saved name must still be among the paired names; otherwise, or when a settings
            // change is asked, the user is prompted, and Cancelar keeps the bill.
            if(!Arrays.asList(lista).contains(printerName) || isSetting){

                showAlertDialog(context, "Configurar Printer", isSetting? "Quiere cambiar la configuracion del las impresoras ?" : "No tiene un printer configurado, desea agregar un dispositivo?", isSetting? CONFIGURAR : "Agregar", CANCELAR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        selectPrinter();

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }else{

                // The saved printer is still paired, so connect to it directly.
                conectDevice(printerName);

            }

            return true;

        }

	    return false;

	}

	/**
	 * Finds the first paired device with exactly this name and connects on a new thread; with no
	 * match or no paired devices it returns without any message.
	 */
	private void conectDevice(String nombrePrinter){

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		if(pairedDevices.size() > 0){

			boolean encontrado = false;

			for(BluetoothDevice disposivos : pairedDevices){

				if(disposivos.getName().equals(nombrePrinter)){

					mmDevice = disposivos;
					encontrado = true;
					break;

				}

			}

			if(!encontrado){

				return;

			}

			// Bound to the calling thread's looper, so that thread must have one; all work posted
			// below runs back on it.
			final Handler handler = new Handler();

			Thread conexcion = new Thread(new Runnable() {
				@Override
				public void run() {

					try {

                        // Saving first means the choice is kept even if the connection then fails.
                        setPrinterSetting(context, mmDevice.getName(), mmDevice.getAddress());

                        // Without a bill, only the printer choice is saved. With a bill and
                        // isSetting true, no socket is opened here; the user is asked whether to
                        // print again, and Reimprimir connects to the saved printer and prints.
                        if(bill != null || !isSetting){

                            if(bill != null && isSetting){

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Cancelar and back do nothing, so the bill stays set for
                                        // a later print.
                                        showAlertDialog(context, ADVERTENCIA, "Desea reintetar imprimir el documeto?", "Reimprimir", CANCELAR, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                chetPrinterConfig(false);

                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });

                                    }
                                });

                            }else if(bill != null){

                                // Standard SerialPortService ID
                                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                                // createRfcommSocketToServiceRecord with the Serial Port Profile
                                // UUID; connect blocks, which is why this runs off the calling
                                // thread.
                                btsocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                                btsocket.connect();
                                outputStream = btsocket.getOutputStream();
                                mmInputStream = btsocket.getInputStream();

                                // Starts the reader before printing so replies from the printer
                                // show as toasts.
                                beginListenForData();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(context, "Impresora Conectada", Toast.LENGTH_LONG).show();

                                        // Printing runs on the handler's thread, not on this
                                        // connect thread.
                                        printBill();

                                    }
                                });

                            }

                        }

					}catch(IOException e)

					{
						e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // A failed connect still calls printBill, which finds a socket
                                // that is null or not connected and then closes, retries once or
                                // warns.
                                printBill();

                            }
                        });

					}
				}
			});

			conexcion.start();

		}

	}

	/**
	 * Stops the reader thread, then closes and nulls each stream and the socket, skipping any
	 * already null, so a repeat call only sets stopWorker again.
	 */
	void closeBT() throws IOException {
		stopWorker = true;

		if(outputStream != null){

			outputStream.close();
			outputStream = null;

		}

		if(mmInputStream != null){
			mmInputStream.close();
			mmInputStream = null;
		}

		if(btsocket != null){

			btsocket.close();
			btsocket = null;

		}
	}
	
	/**
	 * Polls the input stream on its own thread and shows each newline-ended line as a toast; bytes
	 * after the last newline wait in readBuffer for the next chunk. It runs until closeBT sets
	 * stopWorker, the thread is interrupted, or a read fails.
	 */
	void beginListenForData() {
		try {
			// Called from the connect thread, which has no looper: the toasts go to the main one.
			final Handler handler = new Handler(context.getMainLooper());

			final byte delimiter = 10; //This is the ASCII code for a newline character

			stopWorker = false;
			readBufferPosition = 0;
			// Holds one line at a time, up to 1024 bytes before the newline.
			readBuffer = new byte[1024];

			Thread workerThread = new Thread(new Runnable() {
				public void run() {
					while (!Thread.currentThread().isInterrupted() && !stopWorker) {

						try {

							// Checking available before reading lets the loop keep checking
							// stopWorker between reads.
							int bytesAvailable = mmInputStream.available();

							if (bytesAvailable > 0) {

								byte[] packetBytes = new byte[bytesAvailable];
								mmInputStream.read(packetBytes);

								for (int i = 0; i < bytesAvailable; i++) {

									byte b = packetBytes[i];
									if (b == delimiter) {

										byte[] encodedBytes = new byte[readBufferPosition];
										System.arraycopy(readBuffer, 0, encodedBytes, 0,
												encodedBytes.length);
										final String data = new String(encodedBytes, StandardCharsets.US_ASCII);
										// The newline itself is not stored, and the buffer
										// restarts for the next line.
										readBufferPosition = 0;

										handler.post(new Runnable() {
											public void run() {
                                                Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
											}
										});

									} else {
										readBuffer[readBufferPosition++] = b;

									}
								}
							}

						} catch (IOException ex) {
							stopWorker = true;
						}
					}
				}
			});

			workerThread.start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setContext(AppCompatActivity context) {
		this.context = context;
	}

	/**
	 * Builds but does not show the dialog; selectPrinter shows it. A button appears only for a
	 * non-null listener, labelled R.string.ok or R.string.cancel when no text is given, and back
	 * only dismisses it.
	 */
	private static Dialog showAlertDialogList(Context context, String title, String[] list, @Nullable String btn1, @Nullable String btn2, @Nullable DialogInterface.OnClickListener positive, @Nullable DialogInterface.OnClickListener negative, DialogInterface.OnClickListener list_click) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, list);

        builder.setTitle(title)
                .setAdapter(adapter, list_click);

        if (positive != null) {

            if(btn1 == null){

                btn1 = context.getString(R.string.ok);

            }

            builder.setPositiveButton(btn1, positive);

        }

        if (negative != null) {

            if(btn2 == null){

                btn2 = context.getString(R.string.cancel);

            }

            builder.setNegativeButton(btn2, negative);

        }

        return builder.create();

    }

	/**
	 * Same button rules as showAlertDialogList, but the dialog is shown at once. With no listeners
	 * it has no buttons. Cancelling it runs the negative listener, if any.
	 */
	private static void showAlertDialog(Context context, String title, String text, @Nullable String btn1, @Nullable String btn2, @Nullable DialogInterface.OnClickListener positive, @Nullable DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text)
				.setTitle(title);

		if(positive != null){

            if (btn1 == null) {

                btn1 = context.getString(R.string.ok);

            }

            builder.setPositiveButton(btn1, positive);

		}

        if(negative != null){

            if(btn2 == null){

                btn2 = context.getString(R.string.cancel);

            }

            builder.setNegativeButton(btn2, negative);
            // Back or a tap outside does what the negative button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    negative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

        }

		AlertDialog dialog = builder.create();

		dialog.show();

	}

}
