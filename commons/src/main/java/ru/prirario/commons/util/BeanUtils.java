/*
 * Builds a short "ClassName[prop=value,...]" string from a bean's readable properties, using
 * Commons BeanUtils introspection and a ToStringBuilder.
 */
package ru.prirario.commons.util;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class BeanUtils {

    public static String beanToString(Object bean) {
        try {
            ToStringBuilder tsb = new ToStringBuilder(bean, ToStringStyle.SHORT_PREFIX_STYLE);
            PropertyDescriptor pds[] = PropertyUtils.getPropertyDescriptors(bean);

            for (PropertyDescriptor pd : pds) {
                // Skips the "class" property that getClass exposes, and skips properties that have
                // no getter.
                if (!pd.getName().equals("class") && pd.getReadMethod() != null) {
                    tsb.append(pd.getName(), PropertyUtils.getProperty(bean, pd.getName()));
                }
            }

            return tsb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return bean.getClass().toString();
        }
    }
}
