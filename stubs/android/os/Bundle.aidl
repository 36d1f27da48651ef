// Stand-in: the platform's parcelable declaration of Bundle, which aidl needs to compile IInAppBillingService.
package android.os;

parcelable Bundle;
