/*
 * Describes the web service trigger for bean-based tooling: its display name, short description
 * and "Core" category, icons in two sizes, and the trigger's six settings appended to the parent's
 * property list in a fixed order.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class WebServiceTriggerImplBeanInfo extends ActionImplBeanInfo
{
	private Image smallImage;
	private Image bigImage;
	protected BeanDescriptor bd = new BeanDescriptor(WebServiceTriggerImpl.class);

	/**
	 * Uses the given descriptor in place of the default one and only sets its category, leaving
	 * its display name and description as given.
	 */
	public WebServiceTriggerImplBeanInfo(BeanDescriptor bd)
	{
		this.bd = bd;
		setCategory(bd, "Core");
	}

	public WebServiceTriggerImplBeanInfo()
	{
		bd.setDisplayName("Web Service Trigger");
		bd.setShortDescription("Fires when a SOAP or HTTP request is received.");
		setCategory(bd, "Core");
	}
	
	/**
	 * Only the 16 and 32 pixel color icons exist; any other kind returns null.
	 */
	public Image getIcon(int type)
	{
		if (type == BeanInfo.ICON_COLOR_16x16)
		{
			return getSmallImage();
		}
		else  if (type == BeanInfo.ICON_COLOR_32x32)
		{
			return getBigImage();
		}
		return null;
	}

	/**
	 * Each image loads on its first request and is cached in its field afterwards.
	 */
	private Image getSmallImage()
	{
		if (smallImage == null)
		{
			smallImage = loadImage("/WebServiceTriggerImpl_small.png");
		}
		return smallImage;
	}

	private Image getBigImage()
	{
		if (bigImage == null)
		{
			bigImage = loadImage("/WebServiceTriggerImpl_big.png");
		}
		return bigImage;
	}

	public BeanDescriptor getBeanDescriptor()
	{
		return bd;
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
		try
		{
			// Order values start at 10 and rise by one: port 10, service name 11, username 12,
			// password 13, engine username 14, engine password 15.
			int order = 10;
			descriptors.add(makePropertyDescriptor("port",
					"Port",
					WebServiceTriggerImpl.class.getName(),
					"getPort",
					true, null,
					order++,
					false, false, false, false));
			descriptors.add(makePropertyDescriptor("serviceName",
					"Service Name",
					WebServiceTriggerImpl.class.getName(),
					"getServiceName",
					true, null,
					order++,
					false, false, false, false));

			descriptors.add(makePropertyDescriptor("username",
					"Username",
					WebServiceTriggerImpl.class.getName(),
					"getUsername",
					false, null,
					order++,
					false, false, false, false));
			descriptors.add(makePropertyDescriptor("password",
					"Password",
					WebServiceTriggerImpl.class.getName(),
					"getPassword",
					false, null,
					order++,
					false, false, false, true));
			descriptors.add(makePropertyDescriptor("engineUsername",
					"Engine Username",
					WebServiceTriggerImpl.class.getName(),
					"getEngineUsername",
					false, null,
					order++,
					false, false, false, false));
			descriptors.add(makePropertyDescriptor("enginePassword",
					"Engine Password",
					WebServiceTriggerImpl.class.getName(),
					"getEnginePassword",
					false, null,
					order++,
					false, false, false, true));
		}
		catch (Exception e)
		{
			// Any failure ends in IllegalStateException, so callers never get a partial list.
			e.printStackTrace();
			throw new IllegalStateException("Could not create property descriptor.");
		}
		return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
	}

	/**
	 * The category is stored as a named value on the descriptor under the key "category".
	 */
	public void setCategory(BeanDescriptor beanDescriptor, String category)
	{
		beanDescriptor.setValue("category", category);
	}

}
