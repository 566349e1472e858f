package mview.plugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 백그라운드 작업과 UI 업데이트를 효율적으로 관리하는 비동기 작업 매니저
 * 
 * 주요 기능:
 * - 백그라운드 스레드에서 무거운 작업 처리
 * - UI 업데이트 배치 처리로 성능 최적화
 * - 지연 및 정기 작업 스케줄링
 * - 에러 핸들링
 */
public class AsyncTaskManager {
    
    private static final Logger log = LoggerFactory.getLogger(AsyncTaskManager.class);
    /**
     * Created at class load, which also starts the batch thread at that point.
     */
    private static final AsyncTaskManager INSTANCE = new AsyncTaskManager();
    
    // 백그라운드 작업용 ExecutorService
    private final ExecutorService backgroundExecutor;
    
    // 스케줄된 작업용
    private final ScheduledExecutorService scheduledExecutor;
    
    // UI 업데이트 배치 처리를 위한 큐
    private final BlockingQueue<Runnable> uiUpdateQueue = new LinkedBlockingQueue<>();
    
    // UI 배치 처리기 실행 상태
    private volatile boolean uiBatchProcessorRunning = false;
    
    private AsyncTaskManager() {
        // CPU 코어 수 기반 스레드 풀 크기 결정
        int coreCount = Runtime.getRuntime().availableProcessors();
        
        // Pool size is twice the core count, capped at 8: 2 cores give 4 threads, 8 cores give 8.
        // Daemon threads do not keep the JVM alive without shutdown().
        this.backgroundExecutor = Executors.newFixedThreadPool(
            Math.min(coreCount * 2, 8), // 최대 8개 스레드
            r -> {
                Thread t = new Thread(r, "BUS-Background-" + System.currentTimeMillis());
                t.setDaemon(true);
                return t;
            }
        );
        
        this.scheduledExecutor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "BUS-Scheduled-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });
        
        // UI 배치 처리기 시작
        startUIBatchProcessor();
    }
    
    public static AsyncTaskManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * 무거운 작업을 백그라운드에서 실행하고 결과를 UI에 전달
     * 
     * @param backgroundTask 백그라운드에서 실행할 작업
     * @param uiCallback 작업 완료 후 UI 업데이트할 콜백
     * @param <T> 작업 결과 타입
     * @return CompletableFuture
     */
    public <T> CompletableFuture<T> executeAsync(Supplier<T> backgroundTask, Consumer<T> uiCallback) {
        return CompletableFuture
            .supplyAsync(backgroundTask, backgroundExecutor)
            .whenComplete((result, throwable) -> {
                // On failure the callback is skipped, but the returned future still completes
                // exceptionally for callers that attach their own handling.
                if (throwable != null) {
                    log.error("백그라운드 작업 실행 중 오류", throwable);
                    return;
                }
                
                // The callback goes through the batch queue rather than Platform.runLater
                // directly, so it runs in FIFO order with other queued updates.
                if (uiCallback != null) {
                    queueUIUpdate(() -> uiCallback.accept(result));
                }
            });
    }
    
    /**
     * 결과 없는 백그라운드 작업 실행 후 UI 콜백 호출
     */
    public CompletableFuture<Void> executeAsync(Runnable backgroundTask, Runnable uiCallback) {
        return CompletableFuture
            .runAsync(backgroundTask, backgroundExecutor)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    log.error("백그라운드 작업 실행 중 오류", throwable);
                    return;
                }
                
                if (uiCallback != null) {
                    queueUIUpdate(uiCallback);
                }
            });
    }
    
    /**
     * 지연된 작업 스케줄링
     */
    public ScheduledFuture<?> scheduleDelayed(Runnable task, long delay, TimeUnit unit) {
        return scheduledExecutor.schedule(task, delay, unit);
    }
    
    /**
     * 정기적 작업 스케줄링
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return scheduledExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
    
    /**
     * UI 업데이트를 큐에 추가 (배치 처리)
     */
    public void queueUIUpdate(Runnable uiUpdate) {
        if (uiUpdate == null) return;
        
        try {
            // The queue is unbounded, so this offer does not wait in practice.
            uiUpdateQueue.offer(uiUpdate, 100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The update is dropped here, and the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            log.warn("UI 업데이트 큐 추가 중 인터럽트", e);
        }
    }
    
    /**
     * UI 스레드에서 즉시 실행
     */
    public void runOnUIThread(Runnable uiUpdate) {
        // Runs synchronously when already on the FX thread; otherwise it bypasses the batch queue
        // entirely.
        if (Platform.isFxApplicationThread()) {
            uiUpdate.run();
        } else {
            Platform.runLater(uiUpdate);
        }
    }
    
    /**
     * UI 업데이트 배치 처리기 시작
     */
    private void startUIBatchProcessor() {
        if (uiBatchProcessorRunning) return;
        
        uiBatchProcessorRunning = true;
        Thread batchProcessor = new Thread(() -> {
            while (uiBatchProcessorRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    // 최대 10개씩 배치로 처리
                    List<Runnable> batch = new ArrayList<>();
                    
                    // 첫 번째 업데이트가 올 때까지 대기 (최대 100ms)
                    Runnable firstUpdate = uiUpdateQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (firstUpdate != null) {
                        batch.add(firstUpdate);
                        
                        // 추가 업데이트가 있으면 함께 처리 (최대 9개 더)
                        for (int i = 0; i < 9; i++) {
                            Runnable update = uiUpdateQueue.poll();
                            if (update == null) break;
                            batch.add(update);
                        }
                        
                        // UI 스레드에서 배치 실행
                        if (!batch.isEmpty()) {
                            // batch is a new list on every pass, so the list captured here is
                            // never modified after it is handed to the FX thread.
                            Platform.runLater(() -> {
                                for (Runnable update : batch) {
                                    // Each update is caught separately, so one failing update does
                                    // not skip the rest of its batch.
                                    try {
                                        update.run();
                                    } catch (Exception e) {
                                        log.error("UI 업데이트 실행 중 오류", e);
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("UI 배치 처리기 오류", e);
                }
            }
        }, "BUS-UI-BatchProcessor");
        
        batchProcessor.setDaemon(true);
        batchProcessor.start();
    }
    
    /**
     * 리소스 정리 및 종료
     */
    public void shutdown() {
        // Updates still queued after the batch thread exits are never run.
        uiBatchProcessorRunning = false;
        
        backgroundExecutor.shutdown();
        scheduledExecutor.shutdown();
        
        try {
            // Each pool gets up to 5 seconds, so shutdown can block for about 10 seconds.
            if (!backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                backgroundExecutor.shutdownNow();
            }
            
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            backgroundExecutor.shutdownNow();
            scheduledExecutor.shutdownNow();
        }
        
        log.info("AsyncTaskManager 종료 완료");
    }
    
    /**
     * 현재 상태 정보 제공
     */
    public String getStatus() {
        if (backgroundExecutor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) backgroundExecutor;
            return String.format("BackgroundPool: %d/%d active, %d queued, UI Queue: %d",
                tpe.getActiveCount(),
                tpe.getPoolSize(),
                tpe.getQueue().size(),
                uiUpdateQueue.size()
            );
        }
        return "Status: Running, UI Queue: " + uiUpdateQueue.size();
    }
}
