package app.activation;

/** Common base of the device key store's states. */
public abstract class DeviceKeyStoreState {}
