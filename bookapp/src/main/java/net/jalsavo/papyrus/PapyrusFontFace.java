package net.jalsavo.papyrus;

/**
 * A font that a book carries: its family, weight, style and the font file named by "src".
 */
public class PapyrusFontFace {
	public final String family;
	public final int weight;
	public final int style;
	public final String src;

	public PapyrusFontFace(String family, int weight, int style, String src) {
		this.family = family;
		this.weight = weight;
		this.style = style;
		this.src = src;
	}
}
