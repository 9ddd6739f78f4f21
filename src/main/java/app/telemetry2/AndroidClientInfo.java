/*
 * Holds one immutable snapshot of twelve device and application fields. Instances come only from
 * the nested builder, because the constructor is private. The builder's setters store values and
 * return the builder for chaining, and build passes all current fields to a new instance, leaving
 * unset ones null. equals accepts any ClientInfo and compares field by field through its getters,
 * treating two nulls as equal. hashCode mixes the same twelve fields in the same order, so
 * instances with equal fields hash equally. toString lists every field by name.
 */
package app.telemetry2;

final class AndroidClientInfo extends ClientInfo
{
	/**
	 * Any of the twelve fields may be null, since neither the constructor nor the builder checks
	 * them.
	 */
	private final Integer sdkVersion;
	private final String model;
	private final String hardware;
	private final String device;
	private final String product;
	private final String osBuild;
	private final String manufacturer;
	private final String fingerprint;
	private final String locale;
	private final String country;
	private final String mccMnc;
	private final String applicationBuild;

	@Override
	public String getApplicationBuild() { return applicationBuild; }

	@Override
	public String getCountry() { return country; }

	@Override
	public String getDevice() { return device; }

	@Override
	public String getFingerprint() { return fingerprint; }

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		// Any ClientInfo, not only this class, can compare equal, because the other side's values
		// are read through its getters.
		if (o instanceof ClientInfo)
		{
			ClientInfo that = (ClientInfo) o;
			// Each term is a null-safe comparison: a null field matches only a null getter result,
			// and otherwise equals decides. && stops at the first mismatch.
			return ((this.sdkVersion == null)
				? that.getSdkVersion() == null
				: this.sdkVersion.equals(that.getSdkVersion())) && ((this.model == null)
					? that.getModel() == null
					: this.model.equals(that.getModel())) &&
					((this.hardware == null)
						? that.getHardware() == null
						: this.hardware.equals(that.getHardware())) &&
					((this.device == null)
						? that.getDevice() == null
						: this.device.equals(that.getDevice())) &&
					((this.product == null)
						? that.getProduct() == null
						: this.product.equals(that.getProduct())) &&
					((this.osBuild == null)
						? that.getOsBuild() == null
						: this.osBuild.equals(that.getOsBuild())) &&
					((this.manufacturer == null)
						? that.getManufacturer() == null
						: this.manufacturer.equals(that.getManufacturer())) &&
					((this.fingerprint == null)
						? that.getFingerprint() == null
						: this.fingerprint.equals(that.getFingerprint())) && ((this.locale == null)
						? that.getLocale() == null
						: this.locale.equals(that.getLocale())) &&
					((this.country == null)
						? that.getCountry() == null
						: this.country.equals(that.getCountry())) &&
					((this.mccMnc == null)
						? that.getMccMnc() == null
						: this.mccMnc.equals(that.getMccMnc())) &&
					((this.applicationBuild == null)
						? that.getApplicationBuild() == null
						: this.applicationBuild.equals(that.getApplicationBuild()));
		}
		return false;
	}

	@Override
	public String getHardware() { return hardware; }

	@Override
	public String getLocale() { return locale; }

	@Override
	public String getManufacturer() { return manufacturer; }

	@Override
	public int hashCode()
	{
		// Each step multiplies by 1000003 and XORs in one field's hash, with null hashing as 0,
		// and int overflow wraps. Example: h is 1000003 after the first multiply, and an
		// sdkVersion of 21 (an Integer hashes to its value) gives 1000003 ^ 21 = 1000022 before
		// the next multiply.
		final int prime = 1000003;
		int h = 1;
		h *= prime;
		h ^= (this.sdkVersion == null) ? 0 : this.sdkVersion.hashCode();
		h *= prime;
		h ^= (this.model == null) ? 0 : this.model.hashCode();
		h *= prime;
		h ^= (this.hardware == null) ? 0 : this.hardware.hashCode();
		h *= prime;
		h ^= (this.device == null) ? 0 : this.device.hashCode();
		h *= prime;
		h ^= (this.product == null) ? 0 : this.product.hashCode();
		h *= prime;
		h ^= (this.osBuild == null) ? 0 : this.osBuild.hashCode();
		h *= prime;
		h ^= (this.manufacturer == null) ? 0 : this.manufacturer.hashCode();
		h *= prime;
		h ^= (this.fingerprint == null) ? 0 : this.fingerprint.hashCode();
		h *= prime;
		h ^= (this.locale == null) ? 0 : this.locale.hashCode();
		h *= prime;
		h ^= (this.country == null) ? 0 : this.country.hashCode();
		h *= prime;
		h ^= (this.mccMnc == null) ? 0 : this.mccMnc.hashCode();
		h *= prime;
		h ^= (this.applicationBuild == null) ? 0 : this.applicationBuild.hashCode();
		return h;
	}

	@Override
	public String getMccMnc() { return mccMnc; }

	@Override
	public String getModel() { return model; }

	@Override
	public String getOsBuild() { return osBuild; }

	@Override
	public String getProduct() { return product; }

	@Override
	public Integer getSdkVersion() { return sdkVersion; }

	@Override
	public String toString()
	{
		// String concatenation prints null fields as "null".
		return "AndroidClientInfo{" +
			"sdkVersion=" +
			this.sdkVersion +
			", " +
			"model=" +
			this.model +
			", " +
			"hardware=" +
			this.hardware +
			", " +
			"device=" +
			this.device +
			", " +
			"product=" +
			this.product +
			", " +
			"osBuild=" +
			this.osBuild +
			", " +
			"manufacturer=" +
			this.manufacturer +
			", " +
			"fingerprint=" +
			this.fingerprint +
			", " +
			"locale=" +
			this.locale +
			", " +
			"country=" +
			this.country +
			", " +
			"mccMnc=" +
			this.mccMnc +
			", " +
			"applicationBuild=" +
			this.applicationBuild +
			"}";
	}

	/**
	 * Private, so the only caller is AndroidClientInfoBuilder.build.
	 */
	private AndroidClientInfo(
		Integer sv,
		String model,
		String hardware,
		String device,
		String product,
		String osBuild,
		String manufacturer,
		String fingerprint,
		String locale,
		String country,
		String mccMnc,
		String applicationBuild
	)
	{
		sdkVersion = sv;
		this.model = model;
		this.hardware = hardware;
		this.device = device;
		this.product = product;
		this.osBuild = osBuild;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.locale = locale;
		this.country = country;
		this.mccMnc = mccMnc;
		this.applicationBuild = applicationBuild;
	}

	/**
	 * Mutable counterpart of the outer fields. It can be reused, because build reads the fields at
	 * call time and later setter calls do not change instances already built.
	 */
	static final class AndroidClientInfoBuilder extends ClientInfoBuilder
	{
		private Integer sdkVersion;
		private String model;
		private String hardware;
		private String device;
		private String product;
		private String osBuild;
		private String manufacturer;
		private String fingerprint;
		private String locale;
		private String country;
		private String mccMnc;
		private String applicationBuild;

		@Override
		public ClientInfo build()
		{
			return new AndroidClientInfo(
				this.sdkVersion,
				this.model,
				this.hardware,
				this.device,
				this.product,
				this.osBuild,
				this.manufacturer,
				this.fingerprint,
				this.locale,
				this.country,
				this.mccMnc,
				this.applicationBuild
			);
		}

		@Override
		public ClientInfoBuilder setApplicationBuild(String aB)
		{
			applicationBuild = aB;
			return this;
		}

		@Override
		public ClientInfoBuilder setCountry(String co)
		{
			country = co;
			return this;
		}

		@Override
		public ClientInfoBuilder setDevice(String device)
		{
			this.device = device;
			return this;
		}

		@Override
		public ClientInfoBuilder setFingerprint(String fp)
		{
			fingerprint = fp;
			return this;
		}

		@Override
		public ClientInfoBuilder setHardware(String hardware)
		{
			this.hardware = hardware;
			return this;
		}

		@Override
		public ClientInfoBuilder setLocale(String locale)
		{
			this.locale = locale;
			return this;
		}

		@Override
		public ClientInfoBuilder setManufacturer(String m)
		{
			manufacturer = m;
			return this;
		}

		@Override
		public ClientInfoBuilder setMccMnc(String mM)
		{
			mccMnc = mM;
			return this;
		}

		@Override
		public ClientInfoBuilder setModel(String model)
		{
			this.model = model;
			return this;
		}

		@Override
		public ClientInfoBuilder setOsBuild(String oB)
		{
			osBuild = oB;
			return this;
		}

		@Override
		public ClientInfoBuilder setProduct(String p)
		{
			product = p;
			return this;
		}

		/**
		 * Takes an Integer rather than an int, so null can be stored and is kept through build,
		 * equals and hashCode.
		 */
		@Override
		public ClientInfoBuilder setSdkVersion(Integer sv)
		{
			sdkVersion = sv;
			return this;
		}
	}
}
