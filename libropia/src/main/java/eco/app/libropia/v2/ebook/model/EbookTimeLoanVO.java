/*
 * Describes one time-based loan option: an input option, the text to display, the loan type and
 * the link that performs it. All four are plain strings, null until set; instances are gathered in
 * EbookDetailInfoVO's time list.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookTimeLoanVO
{
	private String inputOption = null;
	private String displayData = null;
	private String lentType = null;
	private String lentLink = null;

	public String getLentLink()
	{
		return lentLink;
	}

	public void setLentLink( String lentLink )
	{
		this.lentLink = lentLink;
	}

	public String getInputOption()
	{
		return inputOption;
	}

	public void setInputOption( String inputOption )
	{
		this.inputOption = inputOption;
	}

	public String getDisplayData()
	{
		return displayData;
	}

	public void setDisplayData( String displayData )
	{
		this.displayData = displayData;
	}

	public String getLentType()
	{
		return lentType;
	}

	public void setLentType( String lentType )
	{
		this.lentType = lentType;
	}

}
