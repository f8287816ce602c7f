/*
 * Hands out interface-typed proxies for Spring beans looked up by name. Spring calls
 * setApplicationContext, which stores the context in a static field, and that call must come
 * before unwrapBean or getBean, which both dereference it. unwrapBean fetches the bean, preferring
 * the parent context, then wraps it in a JDK dynamic proxy whose handler forwards each interface
 * call to the bean's matching public method, and caches that proxy per interface. The handler
 * resolves and caches each Method on first use and rethrows the bean's own exceptions.
 */
package com.velrino.management.upgrade.common.impl;

import com.velrino.infrastructure.utils.runtime.CpAssert;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Utils implements ApplicationContextAware {
   /**
    * Static and shared by every instance, so the most recent setApplicationContext call decides
    * which context all later lookups use.
    */
   private static ApplicationContext applicationContext;
   private static final String errorPrefix = xorDecode(toXorChars(""));
   /**
    * Keyed by interface alone: a later unwrapBean call for the same interface gets the cached
    * proxy even if it names a different bean.
    */
   private static Map<Class<?>, Object> beanCache = new ConcurrentHashMap();

   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      Utils.applicationContext = applicationContext;
   }

   public static <T> T unwrapBean(Class<T> nameClass, String beanName) {
      // JDK proxies can only implement interfaces, so a class argument is rejected before any
      // lookup or caching happens.
      if (!nameClass.isInterface()) {
         throw new IllegalArgumentException(errorPrefix + nameClass.getName());
      } else {
         Object delegator = beanCache.get(nameClass);
         if (delegator != null) {
            return nameClass.cast(delegator);
         } else {
            Object actual;
            // When a parent exists only the parent is asked, so a bean defined solely in the child
            // context is not reached on this path.
            if (applicationContext.getParent() != null) {
               actual = applicationContext.getParent().getBean(beanName);
            } else {
               actual = applicationContext.getBean(beanName);
            }

            // The proxy is created in the class loader of Utils, so nameClass must be visible from
            // it; each new proxy gets its own handler and its own method cache.
            Object newDelegator = Proxy.newProxyInstance(Utils.class.getClassLoader(), new Class[]{nameClass}, new Utils.DelegatingMethodProxyHandler(actual));
            // Check and put are separate steps, so two threads that miss together each build a
            // proxy and the later put is the one that stays cached.
            beanCache.put(nameClass, newDelegator);
            return nameClass.cast(newDelegator);
         }
      }
   }

   public static Object getBean(String nameClass) {
      // Returns the raw bean from the current context, with no proxy and no caching.
      return applicationContext.getBean(nameClass);
   }

   // Turns the encoded literal into chars; single-char literals get an extra xor
   private static char[] toXorChars(String input) {
      char[] charsWithNoise = input.toCharArray();
      if (charsWithNoise.length == 1) {
         charsWithNoise[0] = (char)(charsWithNoise[0] ^ 38);
      }

      return charsWithNoise;
   }

   // Xors each char with a repeating five-value key
   private static String xorDecode(char[] trueChars) {
      int i = 0;

      // The key slot is the index modulo five, e.g. index 7 takes the case 2 value and index 10
      // starts over at case 0.
      for(int length = trueChars.length; i < length; ++i) {
         switch(i % 5) {
         case 0:
            trueChars[i] = (char)(trueChars[i] ^ 57);
            break;
         case 1:
            trueChars[i] = (char)(trueChars[i] ^ 54);
            break;
         case 2:
            trueChars[i] = (char)(trueChars[i] ^ 34);
            break;
         case 3:
            trueChars[i] = (char)(trueChars[i] ^ 121);
            break;
         default:
            trueChars[i] = (char)(trueChars[i] ^ 38);
         }
      }

      // Interning makes equal decoded strings share one String instance.
      return (new String(trueChars)).intern();
   }

   // Forwards interface calls to the same-named public method of the target bean
   private static class DelegatingMethodProxyHandler implements InvocationHandler {
      private Object target;
      private Map<Method, Method> methodCache;
      private static final String[] errorMessages = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

      private DelegatingMethodProxyHandler(Object target) {
         this.methodCache = new HashMap();
         this.target = target;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         try {
            // Hits are read without the lock; only a miss takes the lock to resolve and store the
            // concrete method.
            Method concreteMethod = this.methodCache.get(method);
            if (concreteMethod != null) {
               return concreteMethod.invoke(this.target, args);
            } else {
               synchronized(this.methodCache) {
                  try {
                     // getMethod sees public methods only, inherited ones included, and needs the
                     // exact parameter types, so a same-named bean method taking wider parameter
                     // types does not match.
                     concreteMethod = this.target.getClass().getMethod(method.getName(), method.getParameterTypes());
                     // Return types are compared by identity, so a bean method declaring a
                     // narrower covariant return type is reported as a mismatch.
                     if (concreteMethod.getReturnType() != method.getReturnType()) {
                        CpAssert.failHard(errorMessages[1], -1, new Object[]{concreteMethod.getReturnType(), method.getReturnType()});
                     }
                  } catch (NoSuchMethodException e) {
                     CpAssert.failHard(errorMessages[0], -1, new Object[]{method.getName(), method.getParameterTypes()});
                  }

                  this.methodCache.put(method, concreteMethod);
                  // Making it accessible lets a public method declared on a non-public class be
                  // called reflectively.
                  concreteMethod.setAccessible(true);
                  return concreteMethod.invoke(this.target, args);
               }
            }
         } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper gives callers the exception the bean itself threw.
            throw e.getTargetException();
         }
      }

      // Turns the encoded literal into chars; single-char literals get an extra xor
      private static char[] toXorChars(String input) {
         char[] charsWithNoise = input.toCharArray();
         if (charsWithNoise.length == 1) {
            charsWithNoise[0] = (char)(charsWithNoise[0] ^ 45);
         }

         return charsWithNoise;
      }

      // Xors each char with a repeating five-value key
      private static String xorDecode(char[] trueChars) {
         int i = 0;

         for(int length = trueChars.length; i < length; ++i) {
            switch(i % 5) {
            case 0:
               trueChars[i] = (char)(trueChars[i] ^ 39);
               break;
            case 1:
               trueChars[i] = (char)(trueChars[i] ^ 48);
               break;
            case 2:
               trueChars[i] = (char)(trueChars[i] ^ 99);
               break;
            case 3:
               trueChars[i] = (char)(trueChars[i] ^ 122);
               break;
            default:
               trueChars[i] = (char)(trueChars[i] ^ 45);
            }
         }

         return (new String(trueChars)).intern();
      }
   }
}
