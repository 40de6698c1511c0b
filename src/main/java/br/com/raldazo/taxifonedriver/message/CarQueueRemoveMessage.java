/*
 * Carries a request naming a car, a queue and an option, held in a nested Body that the generic
 * Message base reaches through getBody and setBody; the three-argument constructor fills the Body
 * the field initialiser already created.
 */
package br.com.raldazo.taxifonedriver.message;

public class CarQueueRemoveMessage extends Message<CarQueueRemoveMessage.Body> {

	/**
	 * Derived from the class's simple name, so it reads "CarQueueRemoveMessage" and follows any
	 * rename of the class.
	 */
	public static final String TYPE = CarQueueRemoveMessage.class.getSimpleName();

	private Body body = new Body();

	@Override
	public Body getBody() {
		return body;
	}

	@Override
	public void setBody(Body body) {
		this.body = body;
	}

	public CarQueueRemoveMessage() {
	}

	public CarQueueRemoveMessage(String car, String queue, String option) {
		this();
		body.car = car;
		body.queue = queue;
		body.option = option;
	}

	public static class Body extends MessageBody {

		private String car;
		private String queue;
		private String option;

		public String getCar() {
			return car;
		}

		public void setCar(String car) {
			this.car = car;
		}

		public String getQueue() {
			return queue;
		}

		public void setQueue(String queue) {
			this.queue = queue;
		}

		public String getOption() {
			return option;
		}

		public void setOption(String option) {
			this.option = option;
		}

	}

}
