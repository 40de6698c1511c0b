/*
 * Builds a check-in message whose CheckInMessageBody holds the pa, prefixo and posicao strings,
 * read and replaced by the generic Message base through getBody and setBody. The one- and
 * three-argument constructors create the body, while the no-argument form leaves it null until
 * setBody is called.
 */
package br.com.raldazo.taxifonedriver.message;

public class CheckInMessage extends Message<CheckInMessage.CheckInMessageBody> {

	public CheckInMessage() {
	}	
	public CheckInMessage(String pa) {
		body = new CheckInMessageBody();
		body.setPa(pa);
	}
	public CheckInMessage(String pa, String prefixo, String posicao){
		body = new CheckInMessageBody();
		body.setPa(pa);
		body.setPrefixo(prefixo);
		body.setPosicao(posicao);
	}
	
	public static final String TYPE = "CheckInMessage";
	
	private CheckInMessageBody body;
		
	/**
	 * Inner, non-static class, so each instance needs an enclosing CheckInMessage, which the
	 * constructors provide when they run new CheckInMessageBody().
	 */
	public class CheckInMessageBody extends MessageBody{
		
		private String pa;
		private String posicao;
		private String prefixo;
		
		public String getPa() {
			return pa;
		}
		
		public String getPrefixo() {
			return prefixo;
		}
		
		public String getPosicao() {
			return posicao;
		}
		
		public void setPa(String pa) {
			this.pa = pa;
		}
		
		public void setPrefixo(String prefixo) {
			this.prefixo = prefixo;
		}
		
		public void setPosicao(String posicao) {
			this.posicao = posicao;
		}
		
	}
	
	@Override
	public CheckInMessageBody getBody() {
		
		return body;
	}
	
	@Override
	public void setBody(CheckInMessageBody body) {
		
		this.body = body;
	}

}
