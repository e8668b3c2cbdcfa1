package unnamed;

import bank.AlertBuilder;
import bank.Localizer;
import bank.MBank;
import bank.ScreenView;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Класс отправки SMS. segmentCount: the number of segments of the last message sent (setting "_SeJp4").
 */
public abstract class SmsSender implements java.lang.Runnable {

	static public boolean debugMode = false;
	static public boolean logging = false;
	static public boolean verbose = false;
	static public int segmentCount = 0;

	/**
	 * Состояние: 0 - ожидание, 1 - запущен
	 */
	public byte state = 0;

	/**
	 * Количество произведенных попыток отправить
	 */
	public int attempts=0;
	/**
	 * SMS сообщение
	 */
	public String text;

	/**
	 * Адрес получателя
	 */
	private String port="50000",address="+5550000";
	/**
	 * Built from the defaults; the two-argument constructor replaces it without rebuilding.
	 */
	String url="sms://"+address+":"+port;

	/**
	 * обработчик
	 */
	public TextPayload listener;

	ScreenView back;

	/**
	 * Запущен ли модуль
	 * @return boolean
	 */
	public boolean isActive(){
		if(state == 1) return true;
		else return false;
	}

	/**
	 * Находится ли модуль в холостом режиме
	 * @return boolean
	 */
	public boolean isIdle(){
		if(state == 0) return true;
		else return false;
	}

	public SmsSender(){
	}

	SmsSender(String src,TextPayload src1){
		url=src;
		this.listener=src1;
		this.text=src1.text;
		if(url.startsWith("sms://"))
			address=url.substring("sms://".length());
		else
			address=url;

		port="";
		if(address.indexOf(':')>=0){
			port=address.substring(address.indexOf(':')+1);
			address=address.substring(0,address.indexOf(':'));
		}

	}

	/**
	 * абстрактный метод-поток
	 */
	public abstract void run();

	final boolean send() {
		MessageConnection connection = null;
		try {
			attempts++;
			connection = (MessageConnection) Connector.open(url);
			Message message;
			if (listener.hasText()) {
				message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
				((TextMessage) message).setPayloadText(text);
			} else {
				message = connection.newMessage(MessageConnection.BINARY_MESSAGE);
				((BinaryMessage) message).setPayloadData(listener.getBytes());
			}
			segmentCount = connection.numberOfSegments(message);
			connection.send(message);
			MBank.smsOutCounter++;
			MBank.smsCounter += segmentCount;
			MBank.params.saveCounters();
			return true;
		} catch (Exception ex) {
			AlertBuilder alert = new AlertBuilder(MBank.appTitle, Localizer.lookup("$ErrSend") + ex.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MBank.showAlert(alert.getAlert(), back.getDisplayable());
			return false;
		} finally {
			state = 0;
			try {
				if (connection != null) connection.close();
			} catch (java.io.IOException ex) {
			}
		}
	}

	/**
	 * Запуск потока
	 */
	public void start() {
		// State is set before the thread starts, so isActive is already true when run begins.
		state = 1;
		new java.lang.Thread(this).start();
	}
}
