package mview.plugin.ctr;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * BUS 화면의 단일-stage 내부 view-stack 관리자.
 *
 * <p>{@link BusView} 별 화면을 {@link #register} 로 StackPane 의 자식으로 등록하고,
 * {@link #navigate} 가 한 화면만 보이도록 토글한다.
 */
public class BusViewManager {

	private final StackPane viewStack;
	private final Map<BusView, Node> views = new EnumMap<>(BusView.class);
	private BusView current;

	/**
	 * @param viewStack 화면들이 쌓이는 StackPane
	 */
	public BusViewManager(StackPane viewStack) {
		if (viewStack == null) {
			throw new IllegalArgumentException("viewStack 은 null 일 수 없습니다.");
		}
		this.viewStack = viewStack;
	}

	/**
	 * 화면을 등록한다. viewStack 의 자식으로 추가되며 기본적으로 숨김 상태로 시작한다.
	 * 동일 key 재등록 시 이전 노드를 제거하고 새 노드로 교체한다.
	 *
	 * @param view     등록할 화면 식별자
	 * @param viewRoot 화면의 루트 노드
	 */
	public void register(BusView view, Node viewRoot) {
		if (view == null) {
			throw new IllegalArgumentException("view 는 null 일 수 없습니다.");
		}
		if (viewRoot == null) {
			throw new IllegalArgumentException("viewRoot 는 null 일 수 없습니다.");
		}
		Node prev = views.get(view);
		// The check is by reference, so registering the same node again keeps it in place and only
		// a different node is removed.
		if (prev != null && prev != viewRoot) {
			viewStack.getChildren().remove(prev);
		}
		views.put(view, viewRoot);
		// Prevents adding the node twice, because JavaFX rejects duplicate children.
		if (!viewStack.getChildren().contains(viewRoot)) {
			viewStack.getChildren().add(viewRoot);
		}
		// Every registration starts hidden, including a re-registered current view, so navigate
		// must be called again to show it.
		viewRoot.setVisible(false);
		// An unmanaged node takes no layout space, so hidden views do not affect the StackPane's
		// size.
		viewRoot.setManaged(false);
	}

	/**
	 * 지정한 화면만 활성화하고 나머지는 숨긴다.
	 *
	 * @param target 전환 대상 화면
	 * @throws IllegalStateException target 이 미등록이면 발생
	 */
	public void navigate(BusView target) {
		if (target == null) {
			throw new IllegalArgumentException("target 은 null 일 수 없습니다.");
		}
		if (!views.containsKey(target)) {
			throw new IllegalStateException("미등록 view 로 전환 시도: " + target);
		}
		// Every registered node is touched on each call, so exactly one view is ever visible and
		// managed afterwards.
		for (Map.Entry<BusView, Node> entry : views.entrySet()) {
			boolean active = entry.getKey() == target;
			Node n = entry.getValue();
			n.setVisible(active);
			n.setManaged(active);
		}
		// The view shown is laid out at once, so a view filled right after navigating has its size.
		viewStack.applyCss();
		viewStack.layout();
		current = target;
	}

	/**
	 * Null until the first successful navigate.
	 */
	public BusView currentView() {
		return current;
	}

	public boolean isRegistered(BusView view) {
		return views.containsKey(view);
	}
}
