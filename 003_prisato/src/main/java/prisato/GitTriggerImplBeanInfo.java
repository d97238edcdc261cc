/*
 * Describes GitTriggerImpl to JavaBeans introspection: a bean descriptor with display name, short
 * description and a "Core" category, 16x16 and 32x32 color icons loaded on first request and then
 * cached, and property descriptors for the repository URL, path and polling delay added after
 * those from ActionImplBeanInfo. The no-argument constructor fills in the name and description
 * itself. The other constructor takes a ready-made descriptor and only sets its category.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

/**
 * This is the BeanInfo for GitTriggerImpl.
 * 
 * 
 */
public class GitTriggerImplBeanInfo extends ActionImplBeanInfo
{
  // the smallImage
  private Image smallImage;
  // the large image
  private Image bigImage;
  // description of the bean
  protected BeanDescriptor bd = new BeanDescriptor(GitTriggerImpl.class);

  /**
   * Constructor with a given bean descriptor.
   * @param bd the <code>BeanDescriptor</code>
   */
  public GitTriggerImplBeanInfo(BeanDescriptor bd) {
    // The given descriptor replaces the one made in the field initializer, and its display name
    // and description are left as the caller set them.
    this.bd = bd;
    setCategory(bd, "Core");
  }
  
  /**
   * Default constructor.
   */
  public GitTriggerImplBeanInfo()
  {
    // Fills in the descriptor made for GitTriggerImpl by the field initializer.
    bd.setDisplayName("Git Trigger");
    bd.setShortDescription("Fires when a new commit is available.");
    setCategory(bd, "Core");
  }

  /**
   * Get the icon.
   * 
   * @param type the type of icon
   * @return the icon
   */
  public Image getIcon(int type)
  {
    // Only the two color sizes have images; monochrome or other types get null.
    if (type == BeanInfo.ICON_COLOR_16x16)
      return getSmallImage();
    if (type == BeanInfo.ICON_COLOR_32x32)
      return getBigImage();
    return null;
  }

  private Image getSmallImage()
  {
    // The loaded image is cached in the field; if loading yields null, the next call tries again.
    if (smallImage == null)
      smallImage = loadImage("/GitTriggerImpl_small.png");
    return smallImage;
  }

  private Image getBigImage()
  {
    if (bigImage == null)
      bigImage = loadImage("/GitTriggerImpl_big.png");
    return bigImage;
  }

  /**
   * Get the bean description.
   * 
   * @return the bean description
   */
  public BeanDescriptor getBeanDescriptor()
  {
    return bd;
  }

  
  @Override
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // Starts from the superclass's descriptors in a Vector so the three trigger properties can be
    // appended after them.
    Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));

    try
    {
      // The order values run 10, 11 and 12 for repositoryUrl, path and pollingDelay.
      int order = 10;
      // Only repositoryUrl passes true as the fifth argument; path and pollingDelay pass false
      // there.
      descriptors.add(makePropertyDescriptor("repositoryUrl",
                                             "Repository URL", 
                                             GitTriggerImpl.class.getName(), 
                                             "getRepositoryUrl", 
                                             true, 
                                             null, 
                                             order++, 
                                             false, 
                                             false, 
                                             false,
                                             false));
            
      descriptors.add(makePropertyDescriptor("path", 
                                             "Path", 
                                             GitTriggerImpl.class.getName(),
                                             "getPath", 
                                             false, 
                                             null, 
                                             order++, 
                                             false, 
                                             false, 
                                             false,
                                             false));
      
      descriptors.add(makePropertyDescriptor("pollingDelay",
                                             "Polling Delay",
                                             GitTriggerImpl.class.getName(),
                                             "getPollingDelay",
                                             false,
                                             null,
                                             order++,
                                             false,
                                             false,
                                             false,
                                             false));
                            }
        
      catch (Exception e)
    {
        // Any failure becomes an unchecked exception with a fixed message, so no descriptors are
        // returned.
        e.printStackTrace();
        throw new IllegalStateException("Could not create property descriptor.");
        
      }

    // The array holds the inherited descriptors first, then the three added here in their order.
    return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
    
      }
  

  /**
   * Set the category name.
   * 
   * @param beanDescriptor the <code>BeanDescriptor</code>
   * @param category the category name
   */
  public void setCategory(BeanDescriptor beanDescriptor, String category)
  {
    // The category is stored as a named attribute on the descriptor, where tools can read it back
    // with getValue("category").
    beanDescriptor.setValue("category", category);
  }
  


}
