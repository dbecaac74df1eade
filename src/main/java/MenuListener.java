/**
*This interface groups the callback methods to be implemented by every class that needs to get
*events of a series of dialog messages.
*The methods are inherited from the MenuListener2 interface. See that interface for mor informaion.
*
*@see MenuListener2
*/

public interface MenuListener extends MenuListener2
{
}
