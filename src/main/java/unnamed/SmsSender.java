package unnamed;

/**
 * Класс отправки SMS
 */
public abstract class SmsSender implements java.lang.Runnable {

	static public boolean debugMode = false;
	static public boolean logging = false;
	static public boolean verbose = false;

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

	/**
	 * Запуск потока
	 */
	public void start2() {
		// State is set before the thread starts, so isActive is already true when run begins.
		state = 1;
		new java.lang.Thread(this).start();
	}
}
