package bank;

/**
 * A button item whose text value is resolved through a {@link Resolver}.
 */
public final class TextEntry extends ButtonItem {
	public TextJoiner settings;
	String text;
	String value2;
	String hint;
	
	public final String resolveText(Resolver r){
		// Null or empty values are returned as they are, without going through the resolver.
		if (this.value2==null||this.value2.equals("")) return this.value2;
		return r.expand(this.value2,false);
	}

	TextEntry() {
		settings=new TextJoiner();
		settings.initialize(1);
	}

	TextEntry(TextJoiner settings) {
		this.settings = settings;
	}
}
